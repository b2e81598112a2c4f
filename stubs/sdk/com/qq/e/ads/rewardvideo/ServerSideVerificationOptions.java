// Stand-in for the outside Tencent GDT (优量汇) ad SDK (vendor-distributed, not rebuilt here); it is
// not the SDK. Written from the app's callers only: just the members they use, no network.
package com.qq.e.ads.rewardvideo;

public final class ServerSideVerificationOptions {
    private final String userId;
    private final String customData;

    private ServerSideVerificationOptions(Builder b) {
        userId = b.userId;
        customData = b.customData;
    }

    public static final class Builder {
        private String userId;
        private String customData;

        public Builder setUserId(String value) {
            userId = value;
            return this;
        }

        public Builder setCustomData(String value) {
            customData = value;
            return this;
        }

        public ServerSideVerificationOptions build() {
            return new ServerSideVerificationOptions(this);
        }
    }
}
