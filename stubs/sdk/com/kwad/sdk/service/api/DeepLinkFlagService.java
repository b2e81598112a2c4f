// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): extra launch flags by URL scheme.
package com.kwad.sdk.service.api;

public interface DeepLinkFlagService {
    int getExtraFlags(String scheme);
}
