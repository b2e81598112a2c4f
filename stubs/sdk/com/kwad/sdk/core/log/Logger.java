// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): logs to android.util.Log.
package com.kwad.sdk.core.log;

import android.util.Log;

public final class Logger {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void printStackTraceOnly(Throwable throwable) {
        Log.w("Logger", throwable);
    }
}
