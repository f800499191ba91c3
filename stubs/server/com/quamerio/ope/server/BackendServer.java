/*
 * Stand-in for the app's backend (every host the app names): one HTTP listener on the JDK's
 * com.sun.net.httpserver. It answers by path, also for proxy-form requests (absolute URI in the request
 * line), keeps a signed-in session per cookie, and serves the calls of Api from the data in Data.
 */
package com.quamerio.ope.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer {

    private static final String COOKIE = "OPESESSION";

    final Data data = new Data();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Api api = new Api(this);
    String version;
    String least;
    private HttpServer http;

    static class Session {
        String userid;
        String custid;
        String tel;
        String code;
    }

    /** A file answer (listing, firmware, APK, image). */
    static class Raw {
        final String type;
        final byte[] body;

        Raw(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    public BackendServer() {
        reset();
    }

    /** Back to the seed: data, sessions, SMS codes and the offered version. */
    public synchronized void reset() {
        try {
            data.load();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed.json", e);
        }
        sessions.clear();
        smsCodes.clear();
        version = "1";
        least = "1";
    }

    /** Starts listening on 127.0.0.1 (port 0: any free port); returns the bound port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    /** The live rows of a table (users, agencies, bikes, orders, longrents, monthcards, members, ...). */
    public synchronized List<JSONObject> table(String name) {
        return data.table(name);
    }

    /** The first row of a table whose field equals value, or null. */
    public synchronized JSONObject row(String table, String key, String value) {
        return data.find(table, key, value);
    }

    /** Forgets every signed-in session: the next call gets errorcode 60001. */
    public synchronized void dropSessions() {
        sessions.clear();
    }

    /** The version (a versionCode) that open/version.json offers, and the least one still allowed. */
    public synchronized void setVersion(String version, String least) {
        this.version = version;
        this.least = least;
    }

    /** The last SMS code sent to a phone, or null. */
    public synchronized String smsCode(String tel) {
        return smsCodes.get(tel);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String uri = exchange.getRequestURI().toString();
            if (uri.matches("(?i)^https?://.*")) {
                int slash = uri.indexOf('/', uri.indexOf("//") + 2);
                uri = slash < 0 ? "/" : uri.substring(slash);
            }
            int q = uri.indexOf('?');
            String path = (q < 0 ? uri : uri.substring(0, q)).replaceAll("/{2,}", "/");
            Map<String, String> params = new LinkedHashMap<>();
            if (q >= 0) {
                decode(uri.substring(q + 1), params);
            }
            decode(new String(read(exchange.getRequestBody()), "UTF-8"), params);
            Object answer;
            String setCookie;
            synchronized (this) {
                Session session = null;
                String cookies = exchange.getRequestHeaders().getFirst("Cookie");
                for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair[0].equals(COOKIE) && pair.length == 2) {
                        session = sessions.get(pair[1]);
                    }
                }
                setCookie = null;
                if (session == null) {
                    session = new Session();
                    setCookie = UUID.randomUUID().toString();
                    sessions.put(setCookie, session);
                }
                answer = api.call(path, params, session);
            }
            if (setCookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + setCookie + "; Path=/");
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", ("no such path: " + path).getBytes("UTF-8"));
            } else if (answer instanceof Raw) {
                send(exchange, 200, ((Raw) answer).type, ((Raw) answer).body);
            } else {
                send(exchange, 200, "application/json;charset=UTF-8", answer.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private static void decode(String form, Map<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] bytes = new byte[8192];
        int len;
        while ((len = in.read(bytes)) != -1) {
            buffer.write(bytes, 0, len);
        }
        return buffer.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Starts on the port given as the first argument, or the system property ope.server.port (default 8080), and blocks. */
    public static void main(String[] args) throws Exception {
        String port = args.length > 0 ? args[0] : System.getProperty("ope.server.port", "8080");
        int bound = new BackendServer().start(Integer.parseInt(port));
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + bound);
        Thread.currentThread().join();
    }
}
