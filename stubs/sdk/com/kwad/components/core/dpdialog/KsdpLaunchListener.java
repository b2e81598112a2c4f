// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): what KsdpLaunchParams tells
// KsdpWrapper.
package com.kwad.components.core.dpdialog;

public interface KsdpLaunchListener {
    void onStartDPCheck();

    void onDirectLaunch();

    void onDialogLaunch();

    void onLaunchFail(int errorCode, String errorType);
}
