#!/usr/bin/env bash
# Puts the support library's AARs on the class path and makes R with Debian's aapt.
# $1: the build directory (target). Each AAR's classes.jar is unpacked into target/classes
# (test-only AARs into target/test-classes); the app's res and each AAR's res go to aapt.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-x"
unpack() { # aar folder, class output
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar-x/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
        echo "$dir"
    done
}
res=() packages=()
for dir in $(unpack "$target/aar" "$target/classes"); do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
unpack "$target/test-aar" "$target/test-classes" >/dev/null
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"
