/*
 * Shows one template feed ad inside a FrameLayout. Load checks privacy consent and a non-blank
 * placement, waits for the SDK to start, then waits for a layout pass so the width is known before
 * request builds the ad slot. The loaded ad is bound and rendered, and on render success its view
 * is attached and loaded is called; a failure at any stage calls failed instead. The released
 * flag, set by release, is checked in the SDK, load and render callbacks, so nothing is attached
 * or reported after release and late-arriving ads are destroyed.
 */
package com.sysalio.quizreward.ads

import android.app.Activity
import android.util.Log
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

private const val TAG = "ShortVideoAdDiag"
/**
 * Requested ad height: the image size passes it in pixels, and the express size passes it in dp.
 */
private const val HEIGHT_DP = 260

internal class ShortVideoAdHost(
    val activity: Activity,
    private val placement: String,
    val loaded: () -> Unit,
    val failed: () -> Unit,
) : FrameLayout(activity) {
    /**
     * Set only by bind and kept so release can destroy it.
     */
    private var ad: TTNativeExpressAd? = null
    /**
     * Once true, pending callbacks stop reporting results, and ads that arrive are destroyed
     * instead of shown.
     */
    var released = false

    fun load() {
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        val privacy = PrivacyManager.hasAcceptedPrivacy(activity)
        Log.i(TAG, "host_load privacy=$privacy slotPresent=${placement.isNotBlank()}")
        // Without consent or a placement id, no SDK call is made.
        if (!privacy || placement.isBlank()) {
            failed()
            return
        }
        GroMoreSdkManager.ensureStarted(
            activity,
            onReady = {
                Log.i(TAG, "sdk_ready released=$released")
                if (released) return@ensureStarted
                // The request needs the measured width, so wait for a layout pass if none has happened yet.
                if (isLaidOut && !isLayoutRequested) request() else addOnLayoutChangeListener(
                    object : OnLayoutChangeListener {
                        override fun onLayoutChange(
                            view: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int,
                        ) {
                            // Removing the listener on the first layout change means request runs
                            // only once.
                            view.removeOnLayoutChangeListener(this)
                            if (!released) request()
                        }
                    },
                )
            },
            onFailed = { code, _ ->
                Log.w(TAG, "sdk_failed code=$code released=$released")
                if (!released) failed()
            },
        )
    }

    fun request() {
        runCatching {
            val density = resources.displayMetrics.density
            // Width in dp, capped at 400. For example, 1080 px at density 2.75 gives about 392.7
            // dp, while 1440 px at density 3.0 gives 480, which is capped to 400.
            val width = (this.width / density).coerceAtMost(400f)
            // A zero width, as from an unmeasured host, ends the request as a failure.
            if (width <= 0f) return failed()
            Log.i(TAG, "request format=template_feed widthDp=$width heightDp=$HEIGHT_DP")
            val slot = AdSlot.Builder()
                .setCodeId(placement)
                .setAdCount(1)
                .setImageAcceptedSize((width * density).toInt(), (HEIGHT_DP * density).toInt())
                .setExpressViewAcceptedSize(width, HEIGHT_DP.toFloat())
                .setUserID(SessionManager(activity).userId)
                .setMediationAdSlot(MediationAdSlot.Builder().setMuted(true).setBidNotify(true).build())
                .build()
            TTAdSdk.getAdManager().createAdNative(activity).loadNativeExpressAd(
                slot,
                object : TTAdNative.NativeExpressAdListener {
                    // Results are posted to the UI thread before they touch views or callbacks.
                    override fun onError(code: Int, message: String?) = activity.runOnUiThread {
                        Log.w(TAG, "load_failed code=$code released=$released")
                        if (!released) failed()
                    }

                    override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) =
                        activity.runOnUiThread {
                            Log.i(TAG, "load_success count=${ads?.size ?: 0} released=$released")
                            // If the host was released while loading, every returned ad is
                            // destroyed rather than bound.
                            if (released) {
                                ads?.forEach { it.destroy() }
                                return@runOnUiThread
                            }
                            val first = ads?.firstOrNull()
                            if (ads == null || first == null) return@runOnUiThread failed()
                            // Only one ad was requested, so any extras are destroyed and the first
                            // is bound.
                            ads.drop(1).forEach { it.destroy() }
                            bind(first)
                        }
                },
            )
        }.onFailure {
            // An exception thrown while building the slot or starting the load counts as a failure
            // unless the host is released.
            Log.w(TAG, "request_exception type=${it.javaClass.simpleName}")
            if (!released) failed()
        }
    }

    private fun bind(value: TTNativeExpressAd) {
        ad = value
        value.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
            override fun onAdShow(view: View?, type: Int) {
                Log.i(TAG, "ad_shown")
            }
            override fun onAdClicked(view: View?, type: Int) = Unit
            override fun onRenderFail(view: View?, message: String?, code: Int) = activity.runOnUiThread {
                Log.w(TAG, "render_failed code=$code released=$released")
                if (!released) failed()
            }
            override fun onRenderSuccess(view: View?, width: Float, height: Float) = activity.runOnUiThread {
                if (released) return@runOnUiThread
                val adView = value.expressAdView
                if (adView == null) {
                    Log.w(TAG, "render_empty_view")
                    return@runOnUiThread failed()
                }
                (adView.parent as? ViewGroup)?.removeView(adView)
                removeAllViews()
                addView(adView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                Log.i(TAG, "render_success")
                loaded()
            }
        })
        // Render runs after the listener is set, so its success or failure callbacks reach this
        // host.
        runCatching { value.render() }.onFailure {
            Log.w(TAG, "render_exception type=${it.javaClass.simpleName}")
            failed()
        }
    }

    fun release() {
        Log.i(TAG, "host_release")
        // Setting the flag first makes any callback that runs afterwards do nothing.
        released = true
        removeAllViews()
        ad?.destroy()
        ad = null
    }
}
