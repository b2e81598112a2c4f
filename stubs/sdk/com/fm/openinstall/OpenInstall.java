// Stand-in for the OpenInstall SDK (install-attribution service, not rebuilt here): only the
// members the app calls. The install and wake-up data are the query of the launching intent's
// data (e.g. an invite link's "code=CY12AB34"); without one the callbacks hear nothing.
package com.fm.openinstall;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

public final class OpenInstall {
    private static boolean preInitialized;
    private static boolean initialized;
    private static Intent launchIntent;

    private OpenInstall() {
    }

    public static void preInit(Context context) {
        preInitialized = true;
        launchIntent = null;
        // The install data comes from the first screen the app opens with.
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity activity, Bundle state) {
                        if (launchIntent == null) launchIntent = activity.getIntent();
                    }
                    @Override public void onActivityStarted(Activity activity) { }
                    @Override public void onActivityResumed(Activity activity) { }
                    @Override public void onActivityPaused(Activity activity) { }
                    @Override public void onActivityStopped(Activity activity) { }
                    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                    @Override public void onActivityDestroyed(Activity activity) { }
                });
    }

    public static void init(Context context) {
        initialized = preInitialized;
    }

    public static void getInstall(AppInstallAdapter adapter, int timeoutSeconds) {
        AppData data = initialized ? dataOf(launchIntent) : null;
        if (data != null) new Handler(Looper.getMainLooper()).post(() -> adapter.onInstall(data));
    }

    public static void getWakeUp(Intent intent, AppWakeUpAdapter adapter) {
        AppData data = initialized ? dataOf(intent) : null;
        if (data != null) new Handler(Looper.getMainLooper()).post(() -> adapter.onWakeUp(data));
    }

    private static AppData dataOf(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        String query = uri == null ? null : uri.getEncodedQuery();
        return query == null || query.isEmpty() ? null : new AppData(query);
    }
}
