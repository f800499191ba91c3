/*
 * Compares a server version code with the installed one and, when asked, downloads the APK and
 * opens the system installer. downloadApk shows a progress dialog that cannot be cancelled and
 * copies the file to the external cache on a worker thread. It then returns to the UI thread to
 * dismiss the dialog and call install.
 */
package com.quamerio.ope.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateUtil {

    private Activity activity;

    public UpdateUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * 服务器版本号大于本地版本号时需要更新
     */
    public boolean isUpdate(String serverVersion) {
        try {
            // Only a plain integer, with spaces trimmed, is accepted. For example, "12" against
            // installed code 11 is an update, and anything non-numeric never is.
            return Integer.parseInt(serverVersion.trim()) > AppUtil.getVersionCode(activity);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void downloadApk(final String url) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("正在下载更新");
        dialog.setCancelable(false);
        dialog.show();
        // The file name is the same every time, so a new download overwrites the previous file.
        final File apk = new File(activity.getExternalCacheDir(), "update.apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // getContentLength returns -1 when the server sends no length, which leaves
                    // the bar without a usable maximum.
                    dialog.setMax(connection.getContentLength());
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(apk);
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        dialog.incrementProgressBy(len);
                    }
                    out.close();
                    in.close();
                    // done is set only after both streams close without an exception, so a failed
                    // download is never passed to install.
                    done = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean success = done;
                // Dismissing the dialog, showing the toast and starting the installer all happen
                // on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        if (success) {
                            install(apk);
                        } else {
                            Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    private void install(File apk) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK starts it in its
        // own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
