/*
 * Stand-in for xUtils3's HTTP manager: a form POST off the main thread, the answer handed back on the
 * main thread, cookies kept (the server's session). The system property "ope.server" (for example
 * http://127.0.0.1:8080) names the server that stands in for every host the app names; each request
 * keeps its path and query.
 */
package org.xutils;

import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpManager {

    private final CookieManager cookies;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    HttpManager(CookieManager cookies) {
        this.cookies = cookies;
    }

    /**
     * Returns nothing, unlike xUtils3's post, which hands back a Cancelable for the request.
     */
    public <T> void post(final RequestParams params, final Callback.CommonCallback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = request(params);
                    main.post(new Runnable() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void run() {
                            // The raw body goes to onSuccess as a String whatever T is, where
                            // xUtils3 converts the answer to the callback's result type.
                            callback.onSuccess((T) body);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // isOnCallback is always false here; xUtils3 sets it when the error
                            // came from the callback itself.
                            callback.onError(e, false);
                        }
                    });
                }
            }
        });
    }

    private String request(RequestParams params) throws Exception {
        URI uri = new URI(target(params.getUri() + params.getQueryString()));
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        for (Map.Entry<String, List<String>> header : cookies.get(uri, Collections.<String, List<String>>emptyMap()).entrySet()) {
            for (String value : header.getValue()) {
                connection.addRequestProperty(header.getKey(), value);
            }
        }
        OutputStream out = connection.getOutputStream();
        out.write(params.getBody().getBytes(StandardCharsets.UTF_8));
        out.close();
        int code = connection.getResponseCode();
        cookies.put(uri, connection.getHeaderFields());
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("HTTP " + code + " " + uri);
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];
        int len;
        while ((len = in.read(bytes)) != -1) {
            buffer.write(bytes, 0, len);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    static String target(String url) throws Exception {
        String server = System.getProperty("ope.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        URL original = new URL(url);
        return server + original.getFile();
    }
}
