/*
 * Launches a deep link through the ksdp component, which is obtained from ComponentsManager and
 * kept in one static field. handleDeepLink validates the url and context, reports a start stat,
 * looks up per-scheme extra flags, and passes a KsdpLaunchParams with its own KsdpLaunchListener
 * to the component. That listener turns direct or dialog launches into callback successes 1 and 2,
 * and turns failures into a KsdpException on the callback, marking the ad template and any
 * matching launch record as failed. Routing only happens after checkInit, called directly or
 * through isKsdpEnabled, has found the component.
 */
package com.kwad.components.core.dpdialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.kwad.components.core.ad.launch.LaunchTracker;
import com.kwad.components.core.dpdialog.report.DpDialogStats;
import com.kwad.components.core.page.InstallPermissionPage;
import com.kwad.sdk.api.proxy.app.BaseFragmentActivity;
import com.kwad.sdk.components.ComponentsManager;
import com.kwad.sdk.core.download.launch.deeplink.DeepLinkCallback;
import com.kwad.sdk.core.log.Logger;
import com.kwad.sdk.core.response.helper.AdInfoHelper;
import com.kwad.sdk.core.response.helper.AdTemplateHelper;
import com.kwad.sdk.core.response.model.AdTemplate;
import com.kwad.sdk.service.ComponentProxyRegistry;
import com.kwad.sdk.service.ServiceProvider;
import com.kwad.sdk.service.api.DeepLinkFlagService;

import java.util.List;

public final class KsdpWrapper {

    /**
     * Shared by every call; stays null until checkInit runs, and is overwritten, possibly with
     * null, on each checkInit.
     */
    private static com.kwad.components.core.offline.init.ksdp.KsdpComponents ksdpComponents;

    public static void checkInit() {
        ksdpComponents = ComponentsManager.get(com.kwad.components.core.offline.init.ksdp.KsdpComponents.class);
        Logger.d("KsdpWrapper", "ksdpComponents is: " + ksdpComponents);
    }

    private static void routeToKsdp(
            Context context, String targetUrl, String targetPackage, int extraFlags, AdTemplate adTemplate,
            KsdpLaunchListener listener) {
        KsdpLaunchParams ksdpLaunchParams = new KsdpLaunchParams(adTemplate, targetUrl, targetPackage, extraFlags);
        ksdpLaunchParams.setLaunchListener(listener);
        // With no component, nothing is routed and the listener receives no callback, although
        // handleDeepLink still returns 1.
        if (ksdpComponents != null) {
            ksdpComponents.goRoute(context, ksdpLaunchParams);
        }
    }

    /**
     * Returns whether any activity resolves a VIEW intent for the url, limited to targetPackage
     * when one is given.
     */
    private static boolean checkTargetIntent(Context context, String targetUrl, String targetPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(targetUrl));
        if (targetPackage != null) {
            intent.setPackage(targetPackage);
        }
        List<ResolveInfo> resolveInfos = context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
        Logger.w("KsdpWrapper", "checkTargetIntent resolveInfos is: " + resolveInfos.size());
        return !resolveInfos.isEmpty();
    }

    public static int handleDeepLink(
            Context context, String url, String targetPackage, DeepLinkCallback callback,
            String userInfo, AdTemplate adTemplate) {
        if (url == null || url.isEmpty() || context == null) {
            // 3: empty url, 4: missing context
            if (callback != null) {
                if (url == null || url.isEmpty()) {
                    callback.onPreCheckFailed(3);
                } else {
                    callback.onPreCheckFailed(4);
                }
            }
            return 0;
        } else {
            try {
                // The resolve check is only logged; its result does not stop the launch.
                Logger.w("KsdpWrapper", "handleDeepLink checkTargetIntent: "
                        + checkTargetIntent(context, url, targetPackage));
                // The start stat and onPreStart come before the flag lookup, so they fire even if
                // a later step throws.
                DpDialogStats.reportStart(targetPackage);
                if (callback != null) {
                    callback.onPreStart();
                }
                Uri uri = Uri.parse(url);
                // Stays -1 when no DeepLinkFlagService is registered.
                int extraFlags = -1;
                DeepLinkFlagService ksdpFetcher = ServiceProvider.get(DeepLinkFlagService.class);
                if (ksdpFetcher != null) {
                    extraFlags = ksdpFetcher.getExtraFlags(uri.getScheme());
                }
                if (callback != null) {
                    callback.onStart();
                }
                routeToKsdp(context, url, targetPackage, extraFlags, adTemplate, new KsdpLaunchListener() {
                    @Override
                    public final void onStartDPCheck() {
                        Logger.w("KsdpWrapper", "handleDeepLink KsdpLaunchListener onStartDPCheck ");
                        if (callback != null) {
                            callback.onStartDPCheck();
                        }
                    }

                    @Override
                    public final void onDirectLaunch() {
                        Logger.w("KsdpWrapper", "handleDeepLink KsdpLaunchListener onDirectLaunch ");
                        if (callback != null) {
                            callback.onSuccess(1);
                        }
                    }

                    @Override
                    public final void onDialogLaunch() {
                        Logger.w("KsdpWrapper", "handleDeepLink KsdpLaunchListener onDialogLaunch ");
                        if (callback != null) {
                            callback.onSuccess(2);
                        }
                    }

                    @Override
                    public final void onLaunchFail(int errorCode, String errorType) {
                        Logger.w("KsdpWrapper", "handleDeepLink KsdpLaunchListener onLaunchFail: "
                                + errorCode + ", errorType: " + errorType);
                        if (adTemplate != null) {
                            // Marks the ad as having had a ksdp failure for any failure code,
                            // including -1 from a launch exception.
                            adTemplate.ksdpHadFail = true;
                        }
                        if (callback != null) {
                            callback.onError(
                                    new KsdpException("ksdp_onLaunchFail_" + errorCode, errorType));
                        }
                        // Without userInfo or a stored record, only the callback hears of the
                        // failure.
                        LaunchTracker.LaunchRecord
                                record = userInfo != null ? LaunchTracker.getRecord(userInfo) : null;
                        if (record != null) {
                            // The record is updated in the tracker before it reports itself.
                            record.setKsdpFailed(true);
                            LaunchTracker.updateRecord(record);
                            record.report();
                        }
                    }
                });
                // 1 means the request was handed on; the launch outcome comes through the listener
                // methods above.
                return 1;
            } catch (Throwable throwable) {
                if (callback != null) {
                    callback.onError(throwable);
                }
                return -1;
            }
        }
    }

    /**
     * Returns false straight away when the ad info disables ksdp; otherwise reloads the shared
     * component and asks it.
     */
    public static boolean isKsdpEnabled(AdTemplate adTemplate) {
        if (!AdInfoHelper.isKsdpEnabled(AdTemplateHelper.getAdInfo(adTemplate))) {
            return false;
        } else {
            checkInit();
            Logger.d("KsdpWrapper", "enableKSDP ksdpComponents is: " + ksdpComponents);
            return ksdpComponents != null && ksdpComponents.isKsdpEnabled();
        }
    }

    /**
     * Maps the install-permission activity to InstallPermissionPage; a failure is only logged.
     */
    public static void registerPermissionProxy() {
        try {
            ComponentProxyRegistry.putComponentProxy(
                    BaseFragmentActivity.RequestInstallPermissionActivity.class,
                    InstallPermissionPage.class);
        } catch (Throwable throwable) {
            Logger.printStackTraceOnly(throwable);
        }
    }

    /**
     * Carries the failure name in errorType, while the message holds the code, as in
     * ksdp_onLaunchFail_5.
     */
    public static class KsdpException extends RuntimeException {

        private String errorType;
        private String launchErrorPrefix = "EXECUTION_ERROR_";
        private boolean launchAppError = false;

        public KsdpException(String message, String errorType) {
            super(message);
            this.errorType = errorType;
            // For example errorType TIMEOUT or a null errorType leaves launchAppError false.
            if (errorType != null && errorType.startsWith(launchErrorPrefix)) {
                launchAppError = true;
            }
        }

        public boolean isLaunchAppError() {
            return launchAppError;
        }

        public String getErrorType() {
            return errorType;
        }
    }
}
