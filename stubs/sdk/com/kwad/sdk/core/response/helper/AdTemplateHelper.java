// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): the ad info of a template.
package com.kwad.sdk.core.response.helper;

import com.kwad.sdk.core.response.model.AdInfo;
import com.kwad.sdk.core.response.model.AdTemplate;

public final class AdTemplateHelper {
    public static AdInfo getAdInfo(AdTemplate adTemplate) {
        return adTemplate == null ? null : new AdInfo();
    }
}
