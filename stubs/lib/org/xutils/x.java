/*
 * Stand-in for the xUtils3 library (org.xutils), which no registry serves: only the members the app
 * calls. x.http() sends real HTTP requests; x.image() loads images with Picasso.
 */
package org.xutils;

import android.app.Application;

import java.net.CookieManager;

public final class x {

    private static Application app;
    private static HttpManager httpManager;
    private static final ImageManager imageManager = new ImageManager();

    public static Application app() {
        return app;
    }

    public static HttpManager http() {
        return httpManager;
    }

    public static ImageManager image() {
        return imageManager;
    }

    public static class Ext {

        public static void init(Application application) {
            app = application;
            httpManager = new HttpManager(new CookieManager());
        }

        public static void setDebug(boolean debug) {
        }
    }
}
