// Stand-in for the outside CSJ/GroMore ad SDK (vendor-distributed, not rebuilt here); it is not
// the SDK. Written from the app's callers only: just the members they use, no network.
package com.bytedance.sdk.openadsdk.mediation.ad;

import java.util.HashMap;
import java.util.Map;

/**
 * Every option is only stored. The slot has no getters and nothing in it mutes playback, shows a
 * close button or sends bid notices, so these settings change nothing in this stub.
 */
public final class MediationAdSlot implements IMediationAdSlot {
    private final boolean muted;
    private final String rewardName;
    private final int rewardAmount;
    private final boolean bidNotify;
    private final boolean allowShowCloseBtn;
    private final Map<String, Object> extras;

    private MediationAdSlot(Builder b) {
        muted = b.muted;
        rewardName = b.rewardName;
        rewardAmount = b.rewardAmount;
        bidNotify = b.bidNotify;
        allowShowCloseBtn = b.allowShowCloseBtn;
        extras = new HashMap<>(b.extras);
    }

    public static final class Builder {
        private boolean muted;
        private String rewardName;
        private int rewardAmount;
        private boolean bidNotify;
        private boolean allowShowCloseBtn;
        private final Map<String, Object> extras = new HashMap<>();

        public Builder setMuted(boolean value) {
            muted = value;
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

        public Builder setBidNotify(boolean value) {
            bidNotify = value;
            return this;
        }

        public Builder setAllowShowCloseBtn(boolean value) {
            allowShowCloseBtn = value;
            return this;
        }

        public Builder setExtraObject(String key, Object value) {
            extras.put(key, value);
            return this;
        }

        public MediationAdSlot build() {
            return new MediationAdSlot(this);
        }
    }
}
