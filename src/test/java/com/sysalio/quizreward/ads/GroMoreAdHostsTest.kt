/*
 * Checks the ad hosts: banners and feed cards show their ads only after privacy consent, the short
 * video feed ad loads again when its placement changes, and hosts released before their ad arrives
 * report failure and keep no views. Whether an ad is on screen is judged by walking the activity's
 * view tree and counting the visible ad labels.
 */
package com.sysalio.quizreward.ads

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.sysalio.idiomguide.PrivacyManager
import com.sysalio.idiomguide.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroMoreAdHostsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Counts each TextView that is shown and whose text is exactly the ad label, adding the counts
     * of a group's children; any other view counts as 0.
     */
    private fun shownAds(view: View): Int = when {
        view is TextView && view.text == "广告" && view.isShown -> 1
        view is ViewGroup -> (0 until view.childCount).sumOf { shownAds(view.getChildAt(it)) }
        else -> 0
    }

    /**
     * Consent, if any, is given before setContent, so the hosts see it when they first load.
     */
    private fun adsShown(consented: Boolean): Int {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        if (consented) PrivacyManager.acceptPrivacy(activity)
        activity.setContent {
            Column {
                HomeGroMoreBanner()
                PageGroMoreBanner("YOUR_MINE_BANNER_CODE_ID")
                GroMoreFeedCard("YOUR_RED_PACKET_FEED_PLACEMENT_ID")
            }
        }
        var shown = 0
        // Without consent the condition holds at the first check, so the count taken then must
        // already be 0; with consent the wait runs until all three ads show.
        TestBackend.waitFor { shownAds(activity.window.decorView).also { shown = it } == 3 || !consented }
        return shown
    }

    @Test
    fun bannersAndFeedShowTheAdOnlyAfterConsent() {
        assertEquals(0, adsShown(consented = false))
        assertEquals(3, adsShown(consented = true))
    }

    @Test
    fun theShortVideoFeedAdLoadsAgainWhenItsPlacementChanges() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        PrivacyManager.acceptPrivacy(activity)
        // Compose state, so changing the placement below recomposes the feed ad with a new
        // placement.
        var placement by mutableStateOf("feed-a")
        var loads = 0
        activity.setContent { ShortVideoFeedAd(activity, placement, { loads++ }, {}) }
        TestBackend.waitFor { loads == 1 }
        placement = "feed-b"
        // The write happens outside any composition, so the snapshot change is sent on explicitly
        // for the recomposer to see it.
        Snapshot.sendApplyNotifications()
        // Each poll advances the Compose clock one frame so the recomposition and the second load
        // can run.
        TestBackend.waitFor { compose.mainClock.advanceTimeByFrame(); loads == 2 && shownAds(activity.window.decorView) == 1 }
    }

    @Test
    fun aBannerOrFeedLeftBeforeItsAdArrivesShowsNothing() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        PrivacyManager.acceptPrivacy(activity)
        val seen = mutableListOf<Boolean>()
        // Each host reports whether its ad was shown through the Boolean it passes to this
        // callback.
        val banner = GroMoreBannerHost(activity, "banner") { seen += it }
        val feed = GroMoreFeedHost(activity, "feed") { seen += it }
        banner.release()
        feed.release()
        // Runs any load results queued on the main looper only after both hosts are released; they
        // must then report false and add no child views.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, false), seen)
        assertEquals(listOf(0, 0), listOf(banner.childCount, feed.childCount))
    }
}
