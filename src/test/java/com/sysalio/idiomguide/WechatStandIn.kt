package com.sysalio.idiomguide

import android.app.Activity
import android.content.Intent
import com.sysalio.idiomguide.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the phone's part between the app and the WeChat stand-in. */
object WechatStandIn {
    /** The WeChat stand-in's answer to [from]'s last request runs WXEntryActivity; returns what that starts. */
    fun answer(from: Activity): Intent {
        val toWechat = shadowOf(from).nextStartedActivity
        assertEquals(WXEntryActivity::class.java.name, toWechat.component!!.className)
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, toWechat).setup().get()
        return shadowOf(entry).nextStartedActivity
    }

    /** [count] rewarded ads watched to the end today, at the server's minimum interval. */
    fun watchAds(token: String, count: Int) = repeat(count) { n ->
        val order = TestBackend.call<ApiClient.OrderResult> { ApiClient.createOrder(token, 1, "test-device", "cash", it) }
        TestBackend.call<org.json.JSONObject> { ApiClient.completeRewardOrder(token, order.orderNo, "t$n", it) }
        TestBackend.server.advanceTime(31)
    }
}
