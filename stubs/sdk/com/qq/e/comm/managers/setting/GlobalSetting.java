// Stand-in for the outside Tencent GDT (优量汇) ad SDK (vendor-distributed, not rebuilt here); it is
// not the SDK. Written from the app's callers only: just the members they use, no network.
package com.qq.e.comm.managers.setting;

/** The setters only store their values; nothing reads them back. */
public final class GlobalSetting {
    private static volatile boolean agreePrivacyStrategy;
    private static volatile boolean agreeReadAndroidId;
    private static volatile boolean agreeReadDeviceId;
    private static volatile boolean enableCollectAppInstallStatus;
    private static volatile int personalizedState;

    private GlobalSetting() {
    }

    public static void setAgreePrivacyStrategy(boolean value) {
        agreePrivacyStrategy = value;
    }

    public static void setAgreeReadAndroidId(boolean value) {
        agreeReadAndroidId = value;
    }

    public static void setAgreeReadDeviceId(boolean value) {
        agreeReadDeviceId = value;
    }

    public static void setEnableCollectAppInstallStatus(boolean value) {
        enableCollectAppInstallStatus = value;
    }

    public static void setPersonalizedState(int value) {
        personalizedState = value;
    }
}
