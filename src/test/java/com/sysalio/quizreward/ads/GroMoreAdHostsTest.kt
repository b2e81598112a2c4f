package com.sysalio.quizreward.ads

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import com.sysalio.idiomguide.PrivacyManager
import com.sysalio.idiomguide.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroMoreAdHostsTest {
    private fun shownAds(view: View): Int = when {
        view is TextView && view.text == "广告" && view.isShown -> 1
        view is ViewGroup -> (0 until view.childCount).sumOf { shownAds(view.getChildAt(it)) }
        else -> 0
    }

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
        TestBackend.waitFor { shownAds(activity.window.decorView).also { shown = it } == 3 || !consented }
        return shown
    }

    @Test
    fun bannersAndFeedShowTheAdOnlyAfterConsent() {
        assertEquals(0, adsShown(consented = false))
        assertEquals(3, adsShown(consented = true))
    }
}
