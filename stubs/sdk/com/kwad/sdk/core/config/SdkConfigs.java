// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): the ksdp thresholds; no remote
// config here, so 0.
package com.kwad.sdk.core.config;

public final class SdkConfigs {
    public static int getKSDPShortThreshold() {
        return 0;
    }

    public static int getKSDPLongThreshold() {
        return 0;
    }

    public static int getKSDPTimeoutThreshold() {
        return 0;
    }
}
