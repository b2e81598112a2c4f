// Stand-in for the outside CSJ/GroMore ad SDK (vendor-distributed, not rebuilt here); it is not
// the SDK. Written from the app's callers only: just the members they use, no network.
package com.bytedance.sdk.openadsdk.mediation.ad;

/** Ready from load until shown or destroyed. */
public final class MediationAdManager {
    private volatile boolean ready = true;

    public boolean isReady() {
        return ready;
    }

    public MediationAdEcpmInfo getShowEcpm() {
        return new MediationAdEcpmInfo("1200");
    }

    public void destroy() {
        ready = false;
    }

    /** Stand-in only: called by the ad classes when the ad is shown. */
    public void markShown() {
        ready = false;
    }
}
