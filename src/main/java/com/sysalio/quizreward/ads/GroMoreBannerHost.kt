package com.sysalio.quizreward.ads

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.sysalio.idiomguide.PrivacyManager
import com.sysalio.idiomguide.SessionManager

internal class GroMoreBannerHost(
    private val activity: Activity,
    private val placementId: String,
    private val onVisibilityChanged: (visible: Boolean) -> Unit,
) : FrameLayout(activity) {
    private var bannerAd: TTNativeExpressAd? = null

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // The banner stays INVISIBLE until render succeeds; a failure switches it to GONE.
        visibility = INVISIBLE
        load()
    }

    private fun load() {
        // Without privacy consent the SDK is never started and the caller is told the banner is
        // hidden.
        if (PrivacyManager.hasAcceptedPrivacy(activity).not()) {
            onVisibilityChanged(false)
            return
        }
        // Consent is granted here, so the SDK start callback requests the banner; any start
        // failure hides it.
        GroMoreSdkManager.ensureStarted(activity, ::requestBanner) { _, _ -> hideBanner() }
    }

    internal fun requestBanner() {
        try {
            val metrics = resources.displayMetrics
            val expressWidthDp = 300f
            val expressHeightDp = 45f
            // Example: at density 3.0, 300×45 dp gives 900×135 px for the image size.
            val imageWidthPx = (metrics.density * expressWidthDp).toInt()
            val imageHeightPx = (metrics.density * expressHeightDp).toInt()
            val mediationSlot = MediationAdSlot.Builder()
                .setMuted(true)
                .setAllowShowCloseBtn(true)
                .setBidNotify(true)
                .build()
            val slot = AdSlot.Builder()
                .setCodeId(placementId)
                .setImageAcceptedSize(imageWidthPx, imageHeightPx)
                .setExpressViewAcceptedSize(expressWidthDp, expressHeightDp)
                .setUserID(SessionManager(activity).getUserId())
                .setMediationAdSlot(mediationSlot)
                .build()

            TTAdSdk.getAdManager().createAdNative(activity).loadBannerExpressAd(
                slot,
                object : TTAdNative.NativeExpressAdListener {
                    override fun onError(code: Int, message: String?) = hideBanner()

                    override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                        val ad = ads?.firstOrNull() ?: run {
                            hideBanner()
                            return
                        }
                        bind(ad)
                    }
                },
            )
        } catch (_: Throwable) {
            hideBanner()
        }
    }

    private fun bind(ad: TTNativeExpressAd) {
        // The previous ad is destroyed before it is replaced, so at most one banner ad is held.
        bannerAd?.destroy()
        bannerAd = ad
        ad.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
            override fun onAdClicked(view: View?, type: Int) = Unit

            override fun onAdShow(view: View?, type: Int) = Unit

            override fun onRenderFail(view: View?, message: String?, code: Int) = hideBanner()

            override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                showAdView(ad)
            }
        })
        ad.render()
    }

    private fun showAdView(ad: TTNativeExpressAd) {
        val adView = ad.expressAdView ?: return
        (adView.parent as? ViewGroup)?.removeView(adView)
        removeAllViews()
        addView(adView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        visibility = VISIBLE
        onVisibilityChanged(true)
    }

    private fun hideBanner() {
        // Hide is also reached from the catch block and from SDK callbacks, so view changes are
        // posted to the UI thread.
        activity.runOnUiThread {
            visibility = GONE
            onVisibilityChanged(false)
        }
    }

    fun release() {
        removeAllViews()
        bannerAd?.destroy()
        bannerAd = null
        // Release notifies the caller but leaves this view's own visibility unchanged.
        onVisibilityChanged(false)
    }
}
