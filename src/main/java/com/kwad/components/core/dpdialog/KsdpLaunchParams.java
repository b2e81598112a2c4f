/*
 * Carries one deep-link launch request into the ksdp component and turns the result codes it
 * reports back into calls on a KsdpLaunchListener. The object serves as both the parameter set and
 * the listener, so getListener returns itself. onDPCheckResult maps result codes to a direct
 * launch, a dialog launch or a named failure, stamps the ad template on success, and reports
 * success or failure stats. Once onLaunchError has fired, later check results are dropped, so the
 * listener sees only that one failure.
 */
package com.kwad.components.core.dpdialog;

import android.app.Activity;

import com.kwad.components.core.CoreConfig;
import com.kwad.components.offline.api.ksdp.IKsdpListener;
import com.kwad.components.offline.api.ksdp.IKsdpParams;
import com.kwad.components.core.dpdialog.report.DpDialogStats;
import com.kwad.sdk.core.config.SdkConfigs;
import com.kwad.sdk.core.lifecycle.ActivityLifecycleTracker;
import com.kwad.sdk.core.log.Logger;
import com.kwad.sdk.core.response.model.AdTemplate;
import com.kwad.sdk.service.ServiceProvider;
import com.kwad.sdk.utils.ToastUtils;

public final class KsdpLaunchParams implements IKsdpListener, IKsdpParams {

    private String targetUrl;
    private String targetPackage;
    private int extraFlags;
    private AdTemplate mAdTemplate;
    private KsdpLaunchListener launchListener;
    /**
     * Set by onLaunchError and never cleared, so every later onDPCheckResult on this instance
     * returns early.
     */
    private boolean hadLaunchError = false;

    public KsdpLaunchParams(AdTemplate mAdTemplate, String targetUrl, String targetPackage, int extraFlags) {
        this.mAdTemplate = mAdTemplate;
        this.targetUrl = targetUrl;
        this.targetPackage = targetPackage;
        this.extraFlags = extraFlags;
    }

    public final void setLaunchListener(KsdpLaunchListener listener) {
        this.launchListener = listener;
    }

    /**
     * Thresholds are read from SdkConfigs on each call, not cached here.
     */
    @Override
    public final int getKSDPShortThreshold() {
        return SdkConfigs.getKSDPShortThreshold();
    }

    @Override
    public final int getKSDPLongThreshold() {
        return SdkConfigs.getKSDPLongThreshold();
    }

    @Override
    public final int getKSDPTimeoutThreshold() {
        return SdkConfigs.getKSDPTimeoutThreshold();
    }

    @Override
    public final String getTargetUrl() {
        return targetUrl;
    }

    @Override
    public final String getTargetPackage() {
        return targetPackage;
    }

    @Override
    public final int getExtraFlags() {
        return extraFlags;
    }

    @Override
    public final IKsdpListener getListener() {
        return this;
    }

    @Override
    public final void onStartCheck() {
        if (launchListener != null) {
            launchListener.onStartDPCheck();
        }
    }

    @Override
    public final void onDPCheckResult(int dpResult, String message) {
        // 1、正常拉起 2、弹窗拉起成功 3、弹窗拒绝 4、无响应 5、超时
        Logger.w("KsdpWrapper", "onDPCheckResult: " + message + ", result: " + dpResult + ", hadLaunchError: " + hadLaunchError);
        // Skips listener, stats and tracker work, so a launch that already failed by exception
        // does not also report a check result.
        if (hadLaunchError) {
            Logger.w("KsdpWrapper", "onDPCheckResult hadLaunchError, return ");
            return;
        }
        ServiceProvider.getContext();
        Activity activity = ActivityLifecycleTracker.getInstance().getCurrentActivity();
        // Shows the message as a toast only in debug builds and only when an activity is currently
        // tracked.
        if (CoreConfig.isDebug && activity != null) {
            ToastUtils.showToast(activity.getApplication(), message);
        }
        if (launchListener != null) {
            // Codes 1 and 2 count as success; 3, 4 and 5 map to fixed failure names, and any other
            // code, such as 7, becomes FAIL_OTHER.
            switch (dpResult) {
                case 1:
                    if (mAdTemplate != null) {
                        mAdTemplate.ksdpSuccessType = "DIRECT";
                    }
                    launchListener.onDirectLaunch();
                    break;
                case 2:
                    if (mAdTemplate != null) {
                        mAdTemplate.ksdpSuccessType = "POPUP_ALLOW";
                    }
                    launchListener.onDialogLaunch();
                    break;
                case 3:
                    launchListener.onLaunchFail(dpResult, "POPUP_DENIED");
                    break;
                case 4:
                    launchListener.onLaunchFail(dpResult, "NO_RESPONSE");
                    break;
                case 5:
                    launchListener.onLaunchFail(dpResult, "TIMEOUT");
                    break;
                default:
                    launchListener.onLaunchFail(dpResult, "FAIL_OTHER");
                    break;
            }
        }
        // Every result other than a direct launch, including a dialog success, is passed to the
        // tracker.
        if (dpResult != 1) {
            KsdpResultTracker.onNonDirectResult();
        }
        // Stats run even with no listener set; for example result 2 reports success and result 4
        // reports failure, both with the target package.
        if (dpResult == 1 || dpResult == 2) {
            DpDialogStats.reportSuccess(dpResult, targetPackage);
        } else {
            DpDialogStats.reportFail(dpResult, targetPackage);
        }
    }

    @Override
    public final void onLaunchError(Throwable throwable) {
        // Expects a non-null throwable, since its message is read without a check.
        Logger.e("CommonKsdpParams", "onLaunchError: " + throwable.getMessage());
        Logger.printStackTraceOnly(throwable);
        hadLaunchError = true;
        if (launchListener != null) {
            // The "EXECUTION_ERROR_" prefix alone makes KsdpException.isLaunchAppError true; code
            // -1 only reaches the message. A null message yields "EXECUTION_ERROR_null".
            launchListener.onLaunchFail(-1, "EXECUTION_ERROR_" + throwable.getMessage());
        }
    }

    /**
     * Each time the ksdp page is destroyed, the install-permission proxy mapping is registered
     * again.
     */
    @Override
    public final void onPageDestroy() {
        KsdpWrapper.registerPermissionProxy();
    }
}
