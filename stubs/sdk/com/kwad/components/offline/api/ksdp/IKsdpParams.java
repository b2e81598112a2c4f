// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): the parameters of one ksdp launch.
package com.kwad.components.offline.api.ksdp;

public interface IKsdpParams {
    int getKSDPShortThreshold();

    int getKSDPLongThreshold();

    int getKSDPTimeoutThreshold();

    String getTargetUrl();

    String getTargetPackage();

    int getExtraFlags();

    IKsdpListener getListener();
}
