/*
 * Hosts one express banner ad in a Compose layout and gives it space only after it has rendered.
 * PageGroMoreBanner creates a GroMoreBannerHost through AndroidView. The host checks privacy
 * consent, passes requestBanner to GroMoreSdkManager.ensureStarted, then loads, binds and renders
 * the first returned ad and attaches its view. Success and failure go through onVisibilityChanged,
 * which the composable stores as loaded to switch between a 1 dp strip and the 53 dp slot. release
 * destroys the ad and flags the host so late results are discarded, and both the close button and
 * disposal call it.
 */
package com.sysalio.quizreward.ads

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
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
    /**
     * The ad that is currently bound. It is destroyed when another ad is bound or on release.
     */
    private var bannerAd: TTNativeExpressAd? = null
    /**
     * Set by release and checked when load results arrive, so an ad that finishes loading after
     * release is destroyed instead of shown.
     */
    private var released = false

    init {
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        // INVISIBLE keeps the host in layout while nothing is shown. load runs inside the
        // constructor, so its callback can fire before the factory's also block stores the host.
        visibility = INVISIBLE
        load()
    }

    private fun load() {
        // Without accepted privacy no SDK start or ad request happens, and the slot reports itself
        // hidden.
        if (PrivacyManager.hasAcceptedPrivacy(activity).not()) {
            onVisibilityChanged(false)
            return
        }
        // The failure callback ignores both of its arguments and simply hides the banner.
        GroMoreSdkManager.ensureStarted(activity, ::requestBanner) { _, _ -> hideBanner() }
    }

    internal fun requestBanner() {
        try {
            val metrics = resources.displayMetrics
            // The express view size is given in dp, and the image size is the same area in pixels.
            // For example, at density 3.0, 300 x 45 dp becomes 900 x 135 px.
            val expressWidthDp = 300f
            val expressHeightDp = 45f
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

            // Results arrive in the listener below. An exception thrown while building the slot or
            // starting the load lands in the catch and hides the banner.
            TTAdSdk.getAdManager().createAdNative(activity).loadBannerExpressAd(
                slot,
                object : TTAdNative.NativeExpressAdListener {
                    override fun onError(code: Int, message: String?) = hideBanner()

                    override fun onNativeExpressAdLoad(ads: MutableList<TTNativeExpressAd>?) {
                        if (released) {
                            ads?.forEach { it.destroy() }
                            return
                        }
                        // Only the first ad is bound, and a null or empty list hides the banner.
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
        // The previous ad is destroyed before it is replaced, so the host holds at most one bound
        // ad.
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
        // Nothing is attached until render succeeds, and a render failure hides the banner.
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
        // Hiding is posted to the UI thread because SDK callbacks and the catch block call it,
        // while view visibility and the Compose state behind the callback belong to that thread.
        activity.runOnUiThread {
            // GONE, unlike the initial INVISIBLE, takes the host out of layout.
            visibility = GONE
            onVisibilityChanged(false)
        }
    }

    /**
     * released is set first so pending load results are destroyed when they arrive. A second call
     * finds bannerAd already null and only reports hidden again.
     */
    fun release() {
        released = true
        removeAllViews()
        bannerAd?.destroy()
        bannerAd = null
        onVisibilityChanged(false)
    }
}

/** 首页 Banner 广告位 */
@Composable
fun HomeGroMoreBanner(modifier: Modifier = Modifier) {
    // Delegates to PageGroMoreBanner with a fixed placement id string.
    PageGroMoreBanner("YOUR_BANNER_PLACEMENT_ID", modifier)
}

/** 仅加载出素材后再占位并显示（避免空白位）；可手动关闭 */
@Composable
fun PageGroMoreBanner(
    placementId: String,
    modifier: Modifier = Modifier,
) {
    // With a blank id or no hosting Activity, nothing is composed and no ad is requested.
    if (placementId.isBlank()) return
    val activity = LocalActivity.current ?: return
    // loaded mirrors the host's last visibility report. host is kept so that close and disposal
    // can release it. dismissed stays true for this composition once the user closes the banner.
    var loaded by remember { mutableStateOf(false) }
    var host by remember { mutableStateOf<GroMoreBannerHost?>(null) }
    var dismissed by remember { mutableStateOf(false) }
    if (!dismissed) {
        // Before rendering, the slot is 1 dp tall with no vertical padding, so the AndroidView
        // still exists to receive its ad. Once loaded it is 53 dp: 45 dp of ad plus 4 dp of
        // padding above and below.
        Box(
            modifier
                .fillMaxWidth()
                .height(if (loaded) 53.dp else 1.dp)
                .background(Color.White)
                .padding(horizontal = 4.dp, vertical = if (loaded) 4.dp else 0.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // factory runs once per view instance, so recomposition neither creates another host
            // nor issues another request.
            AndroidView(
                factory = { _ ->
                    GroMoreBannerHost(activity, placementId) { loaded = it }.also { host = it }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (loaded) 45.dp else 1.dp),
            )
            if (loaded) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(6.dp)
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Color(0xCC1F1F1F))
                        .clickable {
                            // Dismissing removes the Box and its AndroidView. Releasing the host
                            // destroys the ad and makes any late load result get discarded.
                            dismissed = true
                            loaded = false
                            host?.release()
                            host = null
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("×", color = Color.White, fontSize = 20.sp)
                }
            }
        }
    }
    // Keyed on Unit, so release runs only when this composable leaves composition. After a
    // dismiss, host is already null and nothing more happens.
    DisposableEffect(Unit) {
        onDispose {
            host?.release()
            host = null
        }
    }
}
