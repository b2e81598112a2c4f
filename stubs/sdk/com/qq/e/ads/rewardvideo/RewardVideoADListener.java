// Stand-in for the outside Tencent GDT (优量汇) ad SDK (vendor-distributed, not rebuilt here); it is
// not the SDK. Written from the app's callers only: just the members they use, no network.
package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;
import java.util.Map;

public interface RewardVideoADListener {
    void onADLoad();

    void onVideoCached();

    void onADShow();

    void onADExpose();

    void onReward(Map<String, Object> map);

    void onADClick();

    void onVideoComplete();

    void onADClose();

    void onError(AdError error);
}
