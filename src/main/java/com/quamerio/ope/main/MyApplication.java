/*
 * Holds process-wide state: a static instance reachable through getApp, a private preferences file
 * named "newconfig", an in-memory key/value map, an update-check flag and a list of activities
 * that exit finishes. onCreate initializes xUtils with debug logging and registers lifecycle
 * callbacks whose only work is handing each resumed activity to TestActivityManager as the current
 * one.
 */
package com.quamerio.ope.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.quamerio.ope.util.TestActivityManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xutils.x;

public class MyApplication extends MultiDexApplication {

    private HashMap<String, Object> appData = new HashMap<String, Object>();
    /**
     * Starts true; read by getUpdateState and changed only by setUpdateState.
     */
    private boolean checkUpdate = true;
    private SharedPreferences sp;
    private static MyApplication app;
    /**
     * Filled only through addActivity; exit walks it but does not remove entries.
     */
    private List<Activity> mList = new LinkedList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // receivers may be created before onCreate, and read the app and its prefs
        app = this;
        sp = this.getSharedPreferences("newconfig", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
        x.Ext.setDebug(true); // 输出debug日志
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                TestActivityManager.getInstance().setCurrentActivity(activity);//将当前界面设置为可交互界面
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
        });
    }

    public static MyApplication getApp() {
        // Null until attachBaseContext has run.
        return app;
    }

    public SharedPreferences getSp() {
        return sp;
    }

    public void putData(String key, Object data) {
        appData.put(key, data);
    }

    public Object getData(String key) {
        return appData.get(key);
    }

    public void removeData(String key) {
        // Removal happens only when the stored value is non-null, so a key put with null stays in
        // the map, though getData still returns null for it.
        if (appData.get(key) != null) {
            appData.remove(key);
        }
    }

    /*** 是否检查更新机制 ***/
    public boolean getUpdateState() {
        return checkUpdate;
    }

    public void setUpdateState(boolean val) {
        checkUpdate = val;
    }

    /**
     * 添加Activity
     */
    public void addActivity(Activity activity) {
        mList.add(activity);
    }

    /**
     * 关闭所有Activity
     */
    public void exit() {
        try {
            // Null entries are skipped; an exception from finish is caught and printed, which also
            // ends the loop at that activity.
            for (Activity activity : mList) {
                if (activity != null)
                    activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }
}
