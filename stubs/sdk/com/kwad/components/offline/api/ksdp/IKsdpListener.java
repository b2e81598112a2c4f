// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): what the ksdp component reports for
// one launch.
package com.kwad.components.offline.api.ksdp;

public interface IKsdpListener {
    void onStartCheck();

    void onDPCheckResult(int dpResult, String message);

    void onLaunchError(Throwable throwable);

    void onPageDestroy();
}
