// Stand-in for the outside Tencent GDT (优量汇) ad SDK (vendor-distributed, not rebuilt here); it is
// not the SDK. Written from the app's callers only: just the members they use, no network.
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** loadAD() succeeds at once; showAD() plays through to the reward and close. All posted to main. */
public final class RewardVideoAD {
    private final RewardVideoADListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private ServerSideVerificationOptions options;
    private volatile boolean loaded;
    private volatile boolean shown;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.listener = listener;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions value) {
        options = value;
    }

    public void loadAD() {
        main.post(() -> {
            loaded = true;
            shown = false;
            if (listener == null) return;
            listener.onADLoad();
            listener.onVideoCached();
        });
    }

    public boolean isValid() {
        return loaded && !shown;
    }

    public boolean hasShown() {
        return shown;
    }

    public int getECPM() {
        return loaded ? 1200 : -1;
    }

    public void showAD() {
        if (!isValid()) return;
        shown = true;
        if (listener == null) return;
        Map<String, Object> reward = new HashMap<>();
        reward.put("transId", UUID.randomUUID().toString().replace("-", ""));
        main.post(listener::onADShow);
        main.post(listener::onADExpose);
        main.post(listener::onVideoComplete);
        main.post(() -> listener.onReward(reward));
        main.post(listener::onADClose);
    }
}
