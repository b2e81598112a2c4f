// Stand-in of the lorradex ad SDK (outside SDK, not rebuilt here): logs to android.util.Log.
package com.lorradex.log;

import android.util.Log;

public final class Logger {
    public static void logThrowable(Throwable throwable) {
        Log.w("Logger", throwable);
    }
}
