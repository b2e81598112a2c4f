// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): what KsdpWrapper.handleDeepLink
// reports.
package com.kwad.sdk.core.download.launch.deeplink;

public interface DeepLinkCallback {
    void onPreCheckFailed(int code);

    void onPreStart();

    void onStart();

    void onStartDPCheck();

    void onSuccess(int type);

    void onError(Throwable throwable);
}
