// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): the ksdp component. goRoute answers
// every launch at once: onStartCheck, then onLaunchError when launchError is set, else
// onDPCheckResult(dpResult).
package com.kwad.components.core.offline.init.ksdp;

import android.content.Context;

import com.kwad.components.offline.api.ksdp.IKsdpListener;
import com.kwad.components.offline.api.ksdp.IKsdpParams;

public class KsdpComponents {
    public int dpResult = 1;
    public Throwable launchError;

    public boolean isKsdpEnabled() {
        return true;
    }

    public void goRoute(Context context, IKsdpParams params) {
        IKsdpListener listener = params.getListener();
        listener.onStartCheck();
        if (launchError != null) {
            listener.onLaunchError(launchError);
        } else {
            listener.onDPCheckResult(dpResult, "dpResult " + dpResult);
        }
    }
}
