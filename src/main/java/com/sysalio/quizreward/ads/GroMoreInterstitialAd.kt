/*
 * Loads and shows one full-screen interstitial through the GroMore mediation SDK, starting the SDK
 * first. A shared loading flag lets only one request run at a time. The error, start-failure and
 * cached-but-unshown paths clear the flag, and a shown ad clears it when closed. Both the load
 * callback and the cached callback go through showWhenReady, and a per-request shown flag keeps
 * the ad from being shown twice.
 */
package com.sysalio.quizreward.ads

import android.app.Activity
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.sysalio.idiomguide.PrivacyManager
import java.util.concurrent.atomic.AtomicBoolean

object GroMoreInterstitialAd {

    /**
     * True while a request is in flight; it is shared across calls because this is a singleton
     * object.
     */
    private val loading = AtomicBoolean(false)

    fun show(activity: Activity) {
        // Returns before touching the SDK when the activity is going away or privacy consent is
        // missing, leaving loading unchanged.
        if (activity.isFinishing || activity.isDestroyed || !PrivacyManager.hasAcceptedPrivacy(activity)) return
        // Atomically claims the flag, so a call made while an earlier one is still loading or
        // showing returns at once.
        if (!loading.compareAndSet(false, true)) return

        GroMoreSdkManager.ensureStarted(
            activity = activity,
            onReady = {
                val adSlot = AdSlot.Builder()
                    .setCodeId("104560922")
                    .setOrientation(1)
                    .setMediationAdSlot(
                        MediationAdSlot.Builder()
                            .setBidNotify(true)
                            .build()
                    )
                    .build()
                val adNative = TTAdSdk.getAdManager().createAdNative(activity)
                adNative.loadFullScreenVideoAd(adSlot, object : TTAdNative.FullScreenVideoAdListener {
                    // Per-request flag; the compareAndSet in showWhenReady lets only the first
                    // ready callback attach the listener and show the ad.
                    private val shown = AtomicBoolean(false)

                    // Shows the ad once it is ready; a not-yet-ready ad waits for a later callback
                    private fun showWhenReady(ad: TTFullScreenVideoAd?) {
                        if (ad == null || activity.isFinishing || activity.isDestroyed) {
                            loading.set(false)
                            return
                        }
                        // An ad that is not ready yet is skipped here; the cached callback, the
                        // last one, clears loading if it is still not ready then.
                        if (ad.mediationManager.isReady && shown.compareAndSet(false, true)) {
                            ad.setFullScreenVideoAdInteractionListener(object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                                override fun onAdShow() {
                                }

                                override fun onAdVideoBarClick() {
                                }

                                override fun onAdClose() {
                                    // Releases the mediation ad, then clears loading so the next
                                    // show call can start a new request.
                                    ad.mediationManager.destroy()
                                    loading.set(false)
                                }

                                override fun onVideoComplete() {
                                }

                                override fun onSkippedVideo() {
                                }
                            })
                            ad.showFullScreenVideoAd(activity)
                        }
                    }

                    override fun onError(code: Int, message: String?) {
                        // Load failed and no ad will arrive, so the flag is released for a later
                        // attempt.
                        loading.set(false)
                    }

                    override fun onFullScreenVideoCached() {
                    }

                    override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {
                        showWhenReady(ad)
                        if (!shown.get()) loading.set(false)
                    }

                    override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                        showWhenReady(ad)
                    }

                })
            },
            onFailed = { code, _ ->
                loading.set(false)
            }
        )
    }
}
