/*
 * Robolectric and Compose tests of the promotion screens against TestBackend: the overview of
 * invite code and invitee progress, binding an inviter code, copy and share, each section variant,
 * commission withdrawal limits, the invite poster, and the paged friends and records lists.
 * Accounts are shaped directly on the server. login signs a new user in, invitee links another
 * user to an inviter, and play simulates days of activity. Each screen is then built, and
 * TestBackend.waitFor runs the main looper until backend answers have filled the views. texts
 * flattens a view tree to strings for the assertions.
 */
package com.sysalio.idiomguide

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import backend.User
import com.sysalio.quizreward.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PromotionTest {
    /**
     * An empty Compose rule sets no content of its own; it only lets the test query Compose nodes
     * of activities that Robolectric starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads TestBackend.server again; the first read starts the backend.
     */
    private val server get() = TestBackend.server

    @Before
    fun backend() {
        // Starting the backend here ensures it is running before any activity is built.
        TestBackend.server
    }

    /** A new account, signed in on the app. */
    private fun login(mobile: String): User = server.users.byId(TestBackend.login(context, mobile).userId.toInt())

    /**
     * Every invitee gets password "pass1234", a link to the inviter, and a binding time equal to
     * its registration time.
     */
    private fun invitee(inviter: User, mobile: String) = server.addUser(mobile, "pass1234").also {
        it.inviterId = inviter.id
        it.boundAt = it.registeredAt
    }

    /** Each day for [days] days: the qualifying invitees sign in and watch 5 ads, the others 2 ads. */
    private fun play(days: Int, qualifying: List<User>, others: List<User> = emptyList()) {
        // Each simulated day, qualifying invitees get activeDay with 5 ads and the others with 2,
        // then the server clock moves 86,400 seconds, one day. With days = 3, a qualifying invitee
        // has three active days, which the overview expects as 3/3 and a ¥5.00 reward.
        repeat(days) {
            qualifying.forEach { server.activeDay(it, 5) }
            others.forEach { server.activeDay(it, 2) }
            server.advanceTime(86_400)
        }
    }

    /**
     * Depth-first, in child order; every TextView, including buttons and edit fields, adds its
     * text, and other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * With section null a null extra is put, so the activity falls back to whatever default it
     * uses for a missing section.
     */
    private fun promotion(section: String? = null) = Robolectric.buildActivity(PromotionActivity::class.java,
        Intent(context, PromotionActivity::class.java).putExtra(PromotionActivity.EXTRA_SECTION, section)).setup().get()

    /**
     * Assumes a confirmation dialog is showing; with none, the call fails at once.
     */
    private fun confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialogPositiveButton)!!.performClick()
    }

    /**
     * Result toasts arrive only after the backend answers, so the test polls rather than reading
     * once.
     */
    private fun waitToast(text: String) {
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == text }
    }

    @Test
    fun overviewShowsCodeTotalsAndInviteeProgress() {
        val owner = login("13700000001")
        val done = invitee(owner, "13700000002")
        // One invitee qualifies for three days; the other watches only 2 ads a day and should
        // still be growing.
        play(3, listOf(done), listOf(invitee(owner, "13700000003")))
        val activity = promotion()
        val cards = activity.findViewById<LinearLayout>(R.id.promoInviteeCards)!!
        // Waits for the reward text as well as the card count, so the assertions run on fully
        // filled cards.
        TestBackend.waitFor { cards.childCount == 2 && texts(cards).any { it.startsWith("达标奖励") } }
        assertEquals(owner.inviteCode, activity.findViewById<TextView>(R.id.promoInviteCodeText)!!.text.toString())
        // The summary shows the total as the number above its label, "2\n总人数".
        TestBackend.waitFor { texts(activity.findViewById(R.id.promoSummary)!!).contains("2\n总人数") }
        // Cards are split by the qualified label; single() fails unless exactly one card falls on
        // each side.
        val (qualified, growing) = (0 until 2).map { cards.getChildAt(it) }.partition { texts(it).contains("已达标") }.let { it.first.single() to it.second.single() }
        assertTrue(texts(qualified).containsAll(listOf(done.nickname, "连续达标 3/3 天", "达标奖励 ¥5.00")))
        assertTrue(texts(growing).contains("培育中"))
        // Clicking the growing card expands its daily detail: 2 of 5 ads, signed in, and the
        // collapse label.
        growing.performClick()
        assertTrue(texts(growing).containsAll(listOf("广告 2/5", "已签到", "收起明细  ▴")))
    }

    @Test
    fun bindingAnInviterCode() {
        val inviter = server.addUser("13700000011", "pass1234")
        val me = login("13700000012")
        val activity = promotion()
        val input = activity.findViewById<EditText>(R.id.promoBindInput)!!
        val button = activity.findViewById<View>(R.id.promoBindButton)!!
        TestBackend.waitFor { activity.findViewById<TextView>(R.id.promoInviteCodeText)!!.text.toString() == me.inviteCode }
        // With empty input the toast appears without a dialog or server call, so it is read
        // immediately.
        button.performClick()
        assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast())
        // An unknown code still goes through the confirmation dialog, then the server's refusal
        // comes back as a toast.
        input.setText("CY000000")
        button.performClick()
        confirmDialog()
        waitToast("邀请码不存在")
        input.setText(me.inviteCode)
        button.performClick()
        confirmDialog()
        waitToast("不能绑定自己的邀请码")
        // The inviter's code in lower case is accepted by the server.
        input.setText(inviter.inviteCode.lowercase())
        button.performClick()
        confirmDialog()
        waitToast("邀请码绑定成功")
        // After success the input and button are hidden and the hint names the bound code; the
        // server record now points at the inviter.
        TestBackend.waitFor { input.visibility == View.GONE && button.visibility == View.GONE }
        assertTrue(activity.findViewById<TextView>(R.id.promoBindHintText)!!.text.contains(inviter.inviteCode))
        assertEquals(inviter.id, me.inviterId)
    }

    @Test
    fun copyingTheCodeAndSharingTheLink() {
        val me = login("13700000021")
        val activity = promotion()
        TestBackend.waitFor { activity.findViewById<TextView>(R.id.promoInviteCodeText)!!.text.toString() == me.inviteCode }
        // Copying is handled locally, so the toast and clipboard are checked without waiting.
        activity.findViewById<View>(R.id.promoCopyButton)!!.performClick()
        assertEquals("邀请码已复制", ShadowToast.getTextOfLatestToast())
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        assertEquals(me.inviteCode, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Sharing starts a chooser wrapping an intent whose text ends with the invite page link
        // carrying this user's code.
        activity.findViewById<View>(R.id.promoShareButton)!!.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated, so the suppression covers only this line.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("invite.html?code=" + me.inviteCode))
    }

    @Test
    fun sectionsShowTheirListsAndSummaries() {
        val owner = login("13700000031")
        val friend = invitee(owner, "13700000032")
        // Three qualifying days earn the friend's ¥5.00 commission, which the later sections
        // display.
        play(3, listOf(friend))
        val team = promotion("invitees")
        assertEquals("我的团队", team.findViewById<TextView>(R.id.promoTitle)!!.text.toString())
        TestBackend.waitFor { team.findViewById<LinearLayout>(R.id.promoInviteeCards)!!.childCount == 1 }
        TestBackend.waitFor { texts(team.findViewById(R.id.promoSummary)!!).contains("团队人数") }

        val earnings = promotion("commissions")
        val cards = earnings.findViewById<LinearLayout>(R.id.promoInviteeCards)!!
        TestBackend.waitFor { cards.childCount == 1 }
        assertTrue(texts(cards).containsAll(listOf(friend.nickname, "+¥5.00", "已结算")))

        // No withdrawal exists yet, so the records text opens with the empty message.
        val records = promotion("withdrawals")
        val recordsText = records.findViewById<TextView>(R.id.promoRecordsText)!!
        TestBackend.waitFor { recordsText.text.startsWith("还没有提现记录") }

        val withdraw = promotion("withdraw")
        assertEquals(View.VISIBLE, withdraw.findViewById<View>(R.id.promoWithdrawSection)!!.visibility)
        assertEquals(View.VISIBLE, withdraw.findViewById<View>(R.id.promoHistory)!!.visibility)
        // The withdraw section shows the form and history, the available 5.00, and a rule naming
        // the ¥10.00 minimum.
        TestBackend.waitFor { texts(withdraw.findViewById(R.id.promoSummary)!!).contains("5.00") }
        assertTrue(withdraw.findViewById<TextView>(R.id.promoWithdrawRuleText)!!.text.contains("¥10.00"))

        val wallet = promotion("wallet")
        val summary = wallet.findViewById<LinearLayout>(R.id.promoSummary)!!
        TestBackend.waitFor { texts(summary).contains("5.00") }
        assertTrue(texts(summary).contains("去提现"))
        // The wallet section summarizes the balance with a link to withdraw and hides the record
        // section.
        assertEquals(View.GONE, wallet.findViewById<View>(R.id.promoRecordSection)!!.visibility)
    }

    @Test
    fun commissionWithdrawalWithinItsBounds() {
        val owner = login("13700000041")
        // Three qualifying invitees, mobiles 13700000042 to 13700000044, earn 3 × ¥5.00 = ¥15.00,
        // which the input is prefilled with once loaded.
        play(3, (2..4).map { invitee(owner, "1370000004$it") })
        val activity = promotion("withdraw")
        val input = activity.findViewById<EditText>(R.id.promoWithdrawInput)!!
        val button = activity.findViewById<View>(R.id.promoWithdrawButton)!!
        TestBackend.waitFor { button.isEnabled && input.text.toString() == "15.00" }
        // 9.99 is below the ¥10.00 minimum and 15.01 above the ¥15.00 available; both are refused
        // on the screen without a dialog.
        input.setText("9.99")
        button.performClick()
        assertEquals("推广佣金满¥10.00可提", ShadowToast.getTextOfLatestToast())
        input.setText("15.01")
        button.performClick()
        assertEquals("可提现推广佣金不足", ShadowToast.getTextOfLatestToast())
        // "10" passes the checks; after confirmation and the success toast, the screen starts the
        // withdrawals section.
        input.setText("10")
        button.performClick()
        confirmDialog()
        waitToast("推广佣金提现申请已提交")
        assertEquals("withdrawals", shadowOf(activity).nextStartedActivity.getStringExtra(PromotionActivity.EXTRA_SECTION))

        val records = promotion("withdrawals")
        val cards = records.findViewById<LinearLayout>(R.id.promoInviteeCards)!!
        TestBackend.waitFor { cards.childCount == 1 }
        // The new record shows the commission withdrawal of ¥10.00 awaiting review.
        assertTrue(texts(cards).containsAll(listOf("推广佣金提现", "¥10.00", "待审核")))

        // the amount under review is frozen: the server refuses a second 10.00 out of the 5.00 left
        var refused: String? = null
        // Calling ApiClient directly skips the screen's own checks, so the server's rule is
        // tested: 15.00 minus 10.00 frozen leaves 5.00, less than 10.00. Either callback branch
        // sets refused, which ends the wait.
        ApiClient.promotionWithdraw(SessionManager(context).token, 10.0, object : ApiClient.Callback<org.json.JSONObject> {
            override fun onSuccess(data: org.json.JSONObject) { refused = "accepted" }
            override fun onError(message: String) { refused = message }
        })
        TestBackend.waitFor { refused != null }
        assertEquals("可提现推广佣金不足", refused)
    }

    @Test
    fun invitePosterIsMadeShownAndShared() {
        val me = login("13700000051")
        // The poster activity uses the session saved by login.
        val activity = Robolectric.buildActivity(PromotionPosterActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!
        TestBackend.waitFor { texts(root).contains("邀请码：" + me.inviteCode) }
        // The poster image must have been written to the cache under promotion_posters with some
        // content.
        assertTrue(File(context.cacheDir, "promotion_posters/promotion_poster.png").length() > 0)
        // Returns the first ImageView found depth-first; a set drawable shows the poster image was
        // loaded into it.
        fun find(view: View): ImageView? = view as? ImageView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        assertTrue(find(root)!!.drawable != null)
        // findViewWithText requires exactly one view carrying the share label.
        root.findViewWithText("分享海报").performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The poster is shared as image/png through a content URI under the app's FileProvider
        // authority.
        assertEquals("com.sysalio.idiomguide.fileprovider", stream.authority)
    }

    private fun ViewGroup.findViewWithText(text: String): View {
        val found = ArrayList<View>()
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case;
        // single() then throws on zero or several matches.
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.single()
    }

    private fun waitForText(text: String) {
        // Waits up to 10 seconds for any node with the text; fetchSemanticsNodes returns an empty
        // list instead of failing when none exists.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun friendsAndRecordsPageThroughTheirHistory() {
        val owner = login("13700000061")
        val base = System.currentTimeMillis()
        // "%02d" pads the index, so invitees run from 13700000101 to 13700000121, each bound i
        // minutes before now, making 101 the newest and 121 the oldest.
        for (i in 1..21) invitee(owner, "137000001%02d".format(i)).boundAt = base - i * 60_000L
        val friends = Robolectric.buildActivity(MineFriendsActivity::class.java).setup()
        // The load-more button shows the first page cannot hold all 21 invitees, and the oldest is
        // not on it yet.
        waitForText("加载更多")
        compose.onNodeWithText(server.users.byMobile("13700000101").nickname).assertExists()
        val oldest = server.users.byMobile("13700000121").nickname
        assertTrue(compose.onAllNodesWithText(oldest).fetchSemanticsNodes().isEmpty())
        // Loading the next page brings in the oldest invitee, and the button disappears once
        // nothing is left.
        compose.onNodeWithText("加载更多").performScrollTo().performClick()
        waitForText(oldest)
        assertTrue(compose.onAllNodesWithText("加载更多").fetchSemanticsNodes().isEmpty())

        // The friends screen is torn down so its Compose nodes do not mix into the queries on the
        // records screen.
        friends.pause().stop().destroy()
        // One 5-ad active day, a bound account and a granted authorization set up the owner so the
        // 0.30 withdrawal below succeeds.
        server.activeDay(owner, 5)
        owner.wechatBound = true
        owner.transferAuthorized = true
        // TestBackend.call fails the test if the withdrawal reports an error.
        TestBackend.call<org.json.JSONObject> { ApiClient.withdraw(SessionManager(context).token, 0.3, "test-device", it) }
        Robolectric.buildActivity(MineRecordsActivity::class.java).setup()
        waitForText("聚合红包奖励")
        // Five +0.30 reward entries are expected after the owner's 5-ad day.
        assertEquals(5, compose.onAllNodesWithText("+0.30").fetchSemanticsNodes().size)
        // The withdrawal tab lists the 0.30 WeChat withdrawal with its arrival status and hides
        // the reward entries.
        compose.onNodeWithText("提现记录").performClick()
        // the wallet's WeChat withdrawals are listed with the commission ones
        waitForText("微信提现")
        compose.onNodeWithText("-0.30").assertExists()
        compose.onNodeWithText("已到账", substring = true).assertExists()
        assertFalse(compose.onAllNodesWithText("聚合红包奖励").fetchSemanticsNodes().isNotEmpty())
    }
}
