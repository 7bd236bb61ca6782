/*
 * Application object holding process-wide state: the back end address, the current user, the media
 * cache and the list of open activities. onCreate sets the instance, starts xUtils and creates the
 * cache under media in the app's cache directory; getInstance and getProxy return null before it
 * runs. AppExit finishes every listed activity and then kills the process.
 */
package com.calsatro.phonetic.application;

import android.app.Activity;
import android.app.Application;
import android.os.Process;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class MyApplication extends Application {
    public static boolean is_debuging = false;
    /** The address of the back end; every request is sent below it. */
    public static String server_url = "https://app.vendor.example/v3/";
    public static NewUserInfo m_User = new NewUserInfo();

    private static MyApplication instance;
    private static MediaProxy proxy;
    public String m_DeviceID = "";
    private final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Replaces the user made at class load, so a NewUserInfo captured before this point is a
        // different object.
        m_User = new NewUserInfo();
        x.Ext.init(this);
        proxy = new MediaProxy(new File(getCacheDir(), "media"));
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static MediaProxy getProxy() {
        return proxy;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAllActivity() {
        // Loops over a copy so that changes to the list while activities finish do not disturb the
        // loop; activities already finishing are skipped.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }

    public void AppExit() {
        finishAllActivity();
        Process.killProcess(Process.myPid());
    }
}
