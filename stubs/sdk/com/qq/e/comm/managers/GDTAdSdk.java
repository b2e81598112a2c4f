// Stand-in for the outside Tencent GDT (优量汇) ad SDK (vendor-distributed, not rebuilt here); it is
// not the SDK. Written from the app's callers only: just the members they use, no network.
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class GDTAdSdk {
    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    private static volatile String appId;
    private static volatile boolean started;

    private GDTAdSdk() {
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(OnStartListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            started = true;
            if (listener != null) listener.onStartSuccess();
        });
    }
}
