// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): no service and no context are
// registered here.
package com.kwad.sdk.service;

import android.content.Context;

public final class ServiceProvider {
    public static <T> T get(Class<T> type) {
        return null;
    }

    public static Context getContext() {
        return null;
    }
}
