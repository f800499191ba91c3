/*
 * Checks connectivity and posts xUtils HTTP requests, passing the response body string to a
 * single-method callback.
 */
package com.quamerio.ope.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class NetUtil {

    public interface CallBack {
        void onResponse(String response);
    }

    public static boolean hasNet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing connectivity service or no active network counts as offline.
        return info != null && info.isConnected();
    }

    public static void doXutilsHttp(final Context context, RequestParams params, final CallBack callBack) {
        // Always sends a POST. onResponse runs only on success. On error the callback is not
        // called, so the shared progress dialog is closed here so that callers who opened it are
        // not left waiting.
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callBack.onResponse(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                DialogUtil.dismissProgressDialog();
                Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
