/*
 * Shows one native express feed ad as a card that takes up space only after the ad has rendered.
 * GroMoreFeedCard creates a GroMoreFeedHost through AndroidView. The host checks privacy consent
 * in its constructor, hands requestFeed to GroMoreSdkManager.ensureStarted, and binds, renders and
 * attaches the first loaded ad. Visibility reports set the card's loaded flag, which switches it
 * between 1 dp and 210 dp. release runs when the card leaves composition; it destroys the ad and
 * flags the host so results arriving later are destroyed unshown.
 */
package com.sysalio.quizreward.ads

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.sysalio.idiomguide.PrivacyManager
import com.sysalio.idiomguide.SessionManager

internal class GroMoreFeedHost(
    private val activity: Activity,
    private val placementId: String,
    private val onVisibilityChanged: (visible: Boolean) -> Unit,
) : FrameLayout(activity) {
    /**
     * The bound feed ad. It is destroyed when another ad is bound or on release.
     */
    private var feedAd: TTNativeExpressAd? = null
    /**
     * Checked on load results so that an ad arriving after release is destroyed.
     */
    private var released = false

    init {
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        // INVISIBLE keeps the host laid out while it waits for an ad to render.
        visibility = INVISIBLE
        // Consent is checked during construction. Without consent the card reports hidden and no
        // SDK work starts.
        if (PrivacyManager.hasAcceptedPrivacy(activity).not()) onVisibilityChanged(false) else {
            GroMoreSdkManager.ensureStarted(activity, ::requestFeed) { _, _ -> hide() }
        }
    }

    internal fun requestFeed() {
        try {
            val metrics = resources.displayMetrics
            // The express size is 320 x 200 dp, and the pixel image size scales by density. For
            // example, density 2.75 gives 880 x 550 px.
            val widthDp = 320f
            val heightDp = 200f
            val mediationSlot = MediationAdSlot.Builder().setMuted(true).setBidNotify(true).build()
            // setAdCount(1) asks for a single ad, and only the first result is bound in any case.
            val slot = AdSlot.Builder()
                .setCodeId(placementId)
                .setAdCount(1)
                .setImageAcceptedSize(
                    (metrics.density * widthDp).toInt(),
                    (metrics.density * heightDp).toInt(),
                )
                .setExpressViewAcceptedSize(widthDp, heightDp)
                .setUserID(SessionManager(activity).getUserId())
                .setMediationAdSlot(mediationSlot)
                .build()
            // Any exception thrown while building the slot or starting the load is caught below
            // and hides the card.
            TTAdSdk.getAdManager().createAdNative(activity).loadNativeExpressAd(
                slot,
                object : TTAdNative.NativeExpressAdListener {
                    override fun onError(code: Int, message: String?) = hide()

                    override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                        // A late result after release is destroyed rather than attached to a
                        // released host.
                        if (released) {
                            ads?.forEach { it.destroy() }
                            return
                        }
                        // A null or empty result list hides the card.
                        val ad = ads?.firstOrNull() ?: run {
                            hide()
                            return
                        }
                        bind(ad)
                    }
                },
            )
        } catch (_: Throwable) {
            hide()
        }
    }

    private fun bind(ad: TTNativeExpressAd) {
        // Destroying the previous ad first keeps at most one bound ad.
        feedAd?.destroy()
        feedAd = ad
        ad.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
            override fun onAdClicked(view: View?, type: Int) = Unit

            override fun onAdShow(view: View?, type: Int) = Unit

            override fun onRenderFail(view: View?, message: String?, code: Int) = hide()

            override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                show(ad)
            }
        })
        // The view is attached only from onRenderSuccess, and a render failure hides the card.
        ad.render()
    }

    private fun show(ad: TTNativeExpressAd) {
        // A missing express view hides the card instead of leaving it invisible. A view that still
        // has an earlier parent is detached first, since adding it again would throw.
        val adView = ad.expressAdView ?: run { hide(); return }
        (adView.parent as? ViewGroup)?.removeView(adView)
        removeAllViews()
        addView(adView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        visibility = VISIBLE
        onVisibilityChanged(true)
    }

    private fun hide() {
        // Hiding is posted to the UI thread because SDK callbacks and the catch block call it, and
        // view and Compose state belong to that thread.
        activity.runOnUiThread {
            visibility = GONE
            onVisibilityChanged(false)
        }
    }

    /**
     * released is set before cleanup so pending load results are discarded. Repeat calls find
     * feedAd already null.
     */
    fun release() {
        released = true
        removeAllViews()
        feedAd?.destroy()
        feedAd = null
        onVisibilityChanged(false)
    }
}

@Composable
fun GroMoreFeedCard(
    placementId: String,
    modifier: Modifier = Modifier
) {
    // A blank id or missing Activity composes nothing and requests no ad.
    if (placementId.isBlank()) return
    val activity = LocalActivity.current ?: return
    var loaded by remember { mutableStateOf(false) }
    var host by remember { mutableStateOf<GroMoreFeedHost?>(null) }
    // The card is 1 dp and transparent until loaded, then 210 dp and white. It is inset 58 dp at
    // the start and 8 dp at the end, with rounded corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(if (loaded) 210.dp else 1.dp)
            .padding(start = 58.dp, end = 8.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (loaded) Color.White else Color.Transparent)
    ) {
        // factory runs once per view, so recomposition does not start another request. The
        // callback copies the host's visibility into loaded.
        AndroidView(
            factory = {
                GroMoreFeedHost(activity, placementId) { hasExpress ->
                    loaded = hasExpress
                }.also { host = it }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(if (loaded) 210.dp else 1.dp)
        )
    }
    // There is no close button here, so leaving composition is the only place the host is
    // released.
    DisposableEffect(Unit) {
        onDispose {
            host?.release()
            host = null
        }
    }
}
