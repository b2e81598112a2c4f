// Stand-in for the outside CSJ/GroMore ad SDK (vendor-distributed, not rebuilt here); it is not
// the SDK. Written from the app's callers only: just the members they use, no network.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.IMediationAdSlot;

public final class AdSlot {
    private final String codeId;
    private final int orientation;
    private final String userId;
    private final String rewardName;
    private final int rewardAmount;
    private final IMediationAdSlot mediationAdSlot;
    private final int imageWidth;
    private final int imageHeight;
    private final float expressWidth;
    private final float expressHeight;
    private final int adCount;

    private AdSlot(Builder b) {
        codeId = b.codeId;
        orientation = b.orientation;
        userId = b.userId;
        rewardName = b.rewardName;
        rewardAmount = b.rewardAmount;
        mediationAdSlot = b.mediationAdSlot;
        imageWidth = b.imageWidth;
        imageHeight = b.imageHeight;
        expressWidth = b.expressWidth;
        expressHeight = b.expressHeight;
        adCount = b.adCount;
    }

    public String getCodeId() {
        return codeId;
    }

    public String getRewardName() {
        return rewardName;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }

    public float getExpressViewAcceptedWidth() {
        return expressWidth;
    }

    public float getExpressViewAcceptedHeight() {
        return expressHeight;
    }

    public int getAdCount() {
        return adCount;
    }

    public static final class Builder {
        private String codeId;
        private int orientation;
        private String userId;
        private String rewardName;
        private int rewardAmount;
        private IMediationAdSlot mediationAdSlot;
        private int imageWidth;
        private int imageHeight;
        private float expressWidth;
        private float expressHeight;
        private int adCount = 1;

        public Builder setCodeId(String value) {
            codeId = value;
            return this;
        }

        public Builder setOrientation(int value) {
            orientation = value;
            return this;
        }

        public Builder setUserID(String value) {
            userId = value;
            return this;
        }

        public Builder setRewardName(String value) {
            rewardName = value;
            return this;
        }

        public Builder setRewardAmount(int value) {
            rewardAmount = value;
            return this;
        }

        public Builder setMediationAdSlot(IMediationAdSlot value) {
            mediationAdSlot = value;
            return this;
        }

        public Builder setImageAcceptedSize(int widthPx, int heightPx) {
            imageWidth = widthPx;
            imageHeight = heightPx;
            return this;
        }

        public Builder setExpressViewAcceptedSize(float widthDp, float heightDp) {
            expressWidth = widthDp;
            expressHeight = heightDp;
            return this;
        }

        public Builder setAdCount(int value) {
            adCount = value;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
