// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): the ROM read from android.os.Build.
package com.kwad.sdk.utils;

import android.os.Build;

public final class RomUtils {
    public static String getName() {
        return Build.MANUFACTURER;
    }

    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }
}
