// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): no activity is tracked here.
package com.kwad.sdk.core.lifecycle;

import android.app.Activity;

public final class ActivityLifecycleTracker {
    private static final ActivityLifecycleTracker INSTANCE = new ActivityLifecycleTracker();

    public static ActivityLifecycleTracker getInstance() {
        return INSTANCE;
    }

    public Activity getCurrentActivity() {
        return null;
    }
}
