// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): any ad info enables ksdp.
package com.kwad.sdk.core.response.helper;

import com.kwad.sdk.core.response.model.AdInfo;

public final class AdInfoHelper {
    public static boolean isKsdpEnabled(AdInfo adInfo) {
        return adInfo != null;
    }
}
