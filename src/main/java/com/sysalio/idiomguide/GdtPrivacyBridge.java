/*
 * Sets the ad SDK's global privacy switches before it is used, taking only personalisation as a
 * parameter.
 */
package com.sysalio.idiomguide;

import com.qq.e.comm.managers.setting.GlobalSetting;

final class GdtPrivacyBridge {
    private GdtPrivacyBridge() {}

    static void apply(boolean personalizedAdsEnabled) {
        // Privacy agreement is always set to agreed, while Android ID, device ID and installed-app
        // collection are always refused.
        GlobalSetting.setAgreePrivacyStrategy(true);
        GlobalSetting.setAgreeReadAndroidId(false);
        GlobalSetting.setAgreeReadDeviceId(false);
        GlobalSetting.setEnableCollectAppInstallStatus(false);
        // `true` passes 0 and `false` passes 1.
        GlobalSetting.setPersonalizedState(personalizedAdsEnabled ? 0 : 1);
    }
}
