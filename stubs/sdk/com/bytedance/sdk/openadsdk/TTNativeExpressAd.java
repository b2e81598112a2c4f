// Stand-in for the outside CSJ/GroMore ad SDK (vendor-distributed, not rebuilt here); it is not
// the SDK. Written from the app's callers only: just the members they use, no network.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Renders a plain placeholder view (the word "广告" on a light background). */
public final class TTNativeExpressAd {
    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String message, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    private final Context context;
    private final float widthDp;
    private final float heightDp;
    private ExpressAdInteractionListener listener;
    private View view;
    private boolean destroyed;

    TTNativeExpressAd(Context context, AdSlot slot) {
        this.context = context;
        widthDp = slot == null ? 0f : slot.getExpressViewAcceptedWidth();
        heightDp = slot == null ? 0f : slot.getExpressViewAcceptedHeight();
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener value) {
        listener = value;
    }

    public void render() {
        if (destroyed) return;
        // Rendering never fails here, because onRenderFail is never called. onAdShow also fires
        // right after onRenderSuccess, whereas the real SDK reports a show only when the ad view
        // is actually displayed.
        new Handler(Looper.getMainLooper()).post(() -> {
            ExpressAdInteractionListener l = listener;
            View v = getExpressAdView();
            if (l == null || v == null) return;
            l.onRenderSuccess(v, widthDp, heightDp);
            l.onAdShow(v, 0);
        });
    }

    public View getExpressAdView() {
        if (destroyed || context == null) return null;
        if (view == null) {
            float density = context.getResources().getDisplayMetrics().density;
            int w = widthDp > 0 ? Math.round(widthDp * density) : ViewGroup.LayoutParams.MATCH_PARENT;
            int h = heightDp > 0 ? Math.round(heightDp * density) : ViewGroup.LayoutParams.WRAP_CONTENT;
            TextView text = new TextView(context);
            text.setText("广告");
            text.setGravity(Gravity.CENTER);
            text.setTextColor(Color.DKGRAY);
            text.setBackgroundColor(Color.rgb(238, 238, 238));
            if (w > 0) text.setMinWidth(w);
            if (h > 0) text.setMinHeight(h);
            text.setLayoutParams(new ViewGroup.LayoutParams(w, h));
            view = text;
        }
        return view;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }
}
