/*
 * Starts the install-attribution library early when the application process is created.
 */
package com.sysalio.idiomguide;

import android.app.Application;

import com.fm.openinstall.OpenInstall;

public class IdiomGuideApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Any failure, including a missing class, is swallowed so application start-up
            // continues.
            OpenInstall.preInit(this);
        } catch (Throwable ignored) {
        }
    }
}
