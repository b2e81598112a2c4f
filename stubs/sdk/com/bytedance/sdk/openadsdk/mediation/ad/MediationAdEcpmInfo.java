// Stand-in for the outside CSJ/GroMore ad SDK (vendor-distributed, not rebuilt here); it is not
// the SDK. Written from the app's callers only: just the members they use, no network.
package com.bytedance.sdk.openadsdk.mediation.ad;

public final class MediationAdEcpmInfo {
    private final String ecpm;

    public MediationAdEcpmInfo(String ecpm) {
        this.ecpm = ecpm;
    }

    public String getEcpm() {
        return ecpm;
    }
}
