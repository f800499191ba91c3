// Stand-in for the AMap map SDK's UiSettings: the placeholder map has no controls to show.
package com.amap.api.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
