// Stand-in for the OpenInstall SDK (install-attribution service, not rebuilt here): only the
// members the app calls.
package com.fm.openinstall;

import android.content.Context;

public final class OpenInstall {
    private static boolean preInitialized;

    private OpenInstall() {
    }

    public static void preInit(Context context) {
        preInitialized = true;
    }
}
