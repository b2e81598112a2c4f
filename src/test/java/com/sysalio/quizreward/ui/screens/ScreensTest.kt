/*
 * Drives the app's Compose screens under Robolectric against the TestBackend server, using a
 * QuizAppState that QuizAppStateFactory builds after privacy is accepted and the user logs in.
 * Each test sets one screen as the activity's content and passes it lambdas from call(), which
 * record a name in calls. It then clicks visible texts and checks the server's User record, state
 * fields such as statusMessage, or the order of the recorded names. Server time and activity are
 * moved with advanceTime and activeDay before a refresh, so day-based rewards, make-up sign-ins
 * and wheel turns appear. SettingsCacheTest runs the settings screen with a StandardTestDispatcher
 * and steps its frames by hand.
 */
package com.sysalio.quizreward.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import backend.Backend
import backend.User
import com.sysalio.idiomguide.PrivacyManager
import com.sysalio.idiomguide.PromotionPosterActivity
import com.sysalio.idiomguide.TestBackend
import com.sysalio.quizreward.ads.UnifiedRewardAdGateway
import com.sysalio.quizreward.data.QuizAppState
import com.sysalio.quizreward.data.QuizAppStateFactory
import com.sysalio.quizreward.ui.components.RedPacketReceiptDialog
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The screens as QuizRewardApp composes them, with the real QuizAppState against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class ScreensTest {
    /**
     * An empty rule, because content is set on the Robolectric activity built below rather than on
     * an activity the rule owns.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * A getter, so each read goes to TestBackend.server at that moment instead of holding one
     * instance in a field.
     */
    private val server get() = TestBackend.server
    /**
     * The server-side User for the signed-in account; tests change its fields directly, such as
     * cashPoints, and read nickname and avatar back from it.
     */
    private lateinit var me: User
    private lateinit var state: QuizAppState
    /**
     * Filled by call() lambdas in the order the screen invokes them; tests compare the whole list,
     * so an extra or reordered callback fails.
     */
    private val calls = mutableListOf<String>()

    @Before
    fun signedInState() {
        PrivacyManager.acceptPrivacy(activity)
        me = server.users.byId(TestBackend.login(activity).userId.toInt())
        state = QuizAppStateFactory(activity.application, UnifiedRewardAdGateway(activity)).create(QuizAppState::class.java)
        TestBackend.waitFor { !state.loading }
    }

    /**
     * Screens receive these callbacks in place of navigation, so a test can see which action a
     * click reached.
     */
    private fun call(name: String): () -> Unit = { calls += name }
    /**
     * Counts matching nodes instead of asserting on one, so zero or several matches don't throw;
     * it only reports whether any exist.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clicks the first match in semantics order when a label occurs more than once.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text)).onFirst().performClick()
    private fun waitShows(text: String, substring: Boolean = false) = TestBackend.waitFor { shows(text, substring) }
    /**
     * Each call consumes one intent from the activity's started list, so consecutive calls return
     * consecutive starts.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    /** Starts a spin once the wheel is idle and waits for its win; a wheel error fails the wait with its message. */
    private fun spin(start: () -> Unit = state::spinWheel) {
        // Both flags must be clear before start(), so the new spin isn't issued while an earlier
        // request or ad is still pending.
        TestBackend.waitFor { !state.wheelBusy && !state.adLoading }
        start()
        // check throws with wheelError as its message, which ends the wait on a wheel error
        // instead of letting it run until wheelWin appears.
        TestBackend.waitFor { check(state.wheelError == null) { state.wheelError!! }; state.wheelWin != null && !state.wheelBusy }
    }

    @Test
    fun lobbyNewcomerPacketReceiptAndShortcuts() {
        // The receipt dialog is composed beside the lobby only while redPacketReceipt is set; its
        // continue action records "lobby".
        activity.setContent {
            RewardLobbyScreen(state, call("wallet"), call("classroom"), call("leader"))
            state.redPacketReceipt?.let { RedPacketReceiptDialog(it, state::dismissRedPacketReceipt) { calls += "lobby" } }
        }
        waitShows("系统公告：红包群仅保留一个聚合红包", substring = true)
        click("立即领取")
        // The newcomer packet credits 29 points and then hides its own offer.
        waitShows("新人红包领取成功，29积分已到账")
        assertTrue(shows("29 积分"))
        assertFalse(shows("新人专享红包"))

        // The recommend packet adds 30 to the newcomer's 29, giving the 59 checked below once the
        // receipt is dismissed.
        click("送上红包，愿您好运滚滚")
        click("拆开积分")
        TestBackend.waitFor { state.redPacketReceipt != null }
        compose.waitForIdle()
        assertTrue(shows("+30 积分"))
        click("继续推荐")
        compose.waitForIdle()
        // Dismissing through the dialog's button clears redPacketReceipt on the state.
        assertNull(state.redPacketReceipt)
        waitShows("后可领取", substring = true)
        assertTrue(shows("59 积分"))

        click("课堂")
        click("申请团长")
        // "lobby" comes first because the dialog callback ran before the two shortcut clicks.
        assertEquals(listOf("lobby", "classroom", "leader"), calls)
    }

    @Test
    fun signInMilestoneMakeupByAdAndCardAndTheWheel() {
        // Two earlier active days, each followed by a full day's advance, make today's sign-in the
        // third day and bring the 第3天奖励 milestone.
        repeat(2) { server.activeDay(me, 0); server.advanceTime(86_400) }
        state.refresh()
        TestBackend.waitFor { !state.loading }
        // Flipping welfare recomposes SignInScreen with the withdraw and wheel callbacks; the
        // first composition uses the defaults.
        var welfare by mutableStateOf(false)
        activity.setContent {
            if (welfare) SignInScreen(state = state, onWithdraw = call("wallet"), onWheel = call("wheel"))
            else SignInScreen(state = state)
        }
        click("立即签到")
        waitShows("今日已签到")
        welfare = true
        waitShows("第3天奖励可领取")
        click("立即领取")
        TestBackend.waitFor { state.statusMessage == "签到奖励领取成功" }
        compose.waitForIdle()
        assertFalse(shows("立即领取"))

        // Skipping two days leaves a missed day, and the screen offers an ad-funded make-up card
        // for it.
        server.advanceTime(2 * 86_400)
        state.refresh()
        waitShows("看广告领卡")
        click("看广告领卡")
        click("看视频领补签卡")
        // The card from the ad arrives as a red-packet receipt, and the ad has to finish loading
        // before the card can be used.
        TestBackend.waitFor { state.redPacketReceipt != null && !state.adLoading }
        click("使用补签卡")
        assertTrue(shows("补回这一天"))
        click("确认补签")
        TestBackend.waitFor { state.statusMessage == "补签成功" }
        compose.waitForIdle()
        assertFalse(shows("本月补签"))

        click("转一转")
        assertEquals(listOf("wheel"), calls)
    }

    @Test
    fun wheelSpinsShowsTheWinAndPagesTheRecords() {
        // The stand-in's day follows the wall clock: from its next noon no day of this test ends midway.
        val now = Instant.ofEpochSecond(state.adTasks.first().serverTime).atZone(Backend.ZONE)
        // Seconds from the server's current time to the next local noon in Backend.ZONE; at 09:00,
        // for example, this is 86,400 + 10,800 = 97,200.
        server.advanceTime(Duration.between(now, now.toLocalDate().plusDays(1).atTime(12, 0).atZone(Backend.ZONE)).seconds)
        server.activeDay(me, 21) // 630 ad points today: 7 turns
        activity.setContent { WheelScreen(state = state, onBack = call("back")) }
        waitShows("剩余抽奖次数 7 次", substring = true)
        // The first spin goes through the button, so the win dialog is composed and its text can
        // be checked.
        spin { click("转一转") }
        compose.waitForIdle()
        assertTrue(shows("恭喜获得") && shows("${state.wheelWin}积分已记入账户"))
        click("收下")
        compose.waitForIdle()
        assertFalse(shows("恭喜获得"))
        // 20 more spins over three days: 21 records, two pages of 20.
        repeat(20) { i ->
            if (i == 6 || i == 13) {
                // A new day with another 21 ads starts before the spins at i = 6 and i = 13. That
                // makes 1 + 6 spins on day one, then 7 and 7, for 21 records in all.
                server.advanceTime(86_400)
                server.activeDay(me, 21)
                // Reloads the turns after the server change; the wait keeps spin() from starting
                // while that reload is running.
                state.refreshWheel()
                TestBackend.waitFor { !state.wheelBusy }
            }
            spin()
            // spin() waits for wheelWin to be set, so clearing it here keeps the next wait from
            // passing on this spin's win.
            state.dismissWheelWin()
        }
        // The pause and resume round trip precedes the wait for the load-more button; the first
        // page then holds 20 of the 21 records.
        controller.pause().resume()
        waitShows("加载更多")
        assertEquals(20, state.wheelRecords.size)
        click("加载更多")
        waitShows("没有更多记录")
        assertEquals(21, state.wheelRecords.size)
        // The oldest spin appears only after the second page is loaded.
        assertTrue(shows("第1次抽奖"))

        // Wheel ads count against the day's 30 ads: 28 cash ads earn 9 turns, but only 2 can be spun.
        server.advanceTime(86_400)
        server.activeDay(me, 28)
        // Lets any wheel work from the previous phase finish before the refresh.
        TestBackend.waitFor { !state.wheelBusy }
        state.refreshWheel()
        waitShows("剩余抽奖次数 2 次", substring = true)
        repeat(2) { spin(); state.dismissWheelWin() }
        waitShows("剩余抽奖次数 0 次", substring = true)
    }

    @Test
    fun teamShowsThePromotionCentreAndOpensItsPages() {
        repeat(2) {
            // Two invitees with random 11-digit numbers beginning with 136, bound to me from
            // registration, each with 5 ads; 2 × 5 = 10 is the count awaited below.
            server.addUser("136" + (10_000_000..99_999_999).random(), "pass1234").apply {
                inviterId = me.id
                boundAt = registeredAt
                server.activeDay(this, 5)
            }
        }
        activity.setContent { TeamScreen(state = state, onPromotionCenter = call("promotion"), onProfile = call("profile")) }
        waitShows("10") // friends' ads, known only to the promotion centre
        assertTrue(shows("2人"))
        // 我的推广 matches more than one node, so the last one is clicked.
        compose.onAllNodes(hasText("我的推广")).onLast().performClick()
        click(state.profile.nickname)
        click("我的团队")
        // The team entry starts an activity with promotion_section set to invitees instead of
        // calling a callback.
        assertEquals("invitees", started().getStringExtra("promotion_section"))
        compose.onNodeWithContentDescription("立即邀请").performClick()
        assertEquals(PromotionPosterActivity::class.java.name, started().component!!.className)
        // Only two callbacks fire, because the team and invite entries started activities instead.
        assertEquals(listOf("promotion", "profile"), calls)
    }

    @Test
    fun myCentreShowsTheAccountAndEachEntryCallsItsAction() {
        // 1234 cash points are shown both as 1234 and as 12.34, that is, divided by 100.
        me.cashPoints = 1234
        val names = listOf("wallet", "invite", "friends", "records", "classroom", "service", "sign", "feedback",
            "agreement", "privacy", "settings", "profile")
        // The callbacks are passed by position in the order of names.
        activity.setContent { MyCenterScreen(state, call(names[0]), call(names[1]), call(names[2]), call(names[3]),
            call(names[4]), call(names[5]), call(names[6]), call(names[7]), call(names[8]), call(names[9]), call(names[10]), call(names[11])) }
        waitShows("12.34")
        assertTrue(shows("1234") && shows(state.profile.nickname) && shows("ID: ${me.id}"))
        // The labels are listed in the same order as names, so the assertion shows that each entry
        // is wired to its own action.
        listOf("立即提现", "邀请好友  赚取收益", "我的好友", "收益记录", "帮助中心", "在线客服", "每日签到", "意见反馈",
            "用户协议", "隐私政策", "设置中心", state.profile.nickname).forEach(::click)
        assertEquals(names, calls)
    }

    @Test
    fun walletSummaryShowsTheServerWallet() {
        // Shown as 12.34, the same division by 100 as on the my-centre screen.
        me.cashPoints = 1234
        activity.setContent { WalletScreen(state = state, onWithdraw = call("withdraw")) }
        waitShows("首次体验提现")
        assertTrue(shows("12.34"))
        click("提现")
        assertEquals(listOf("withdraw"), calls)
    }

    @Test
    fun rulesPersistThePersonalisedAdsSwitchAndCallEachAction() {
        activity.setContent {
            // The switch starts from the stored preference, and its callback writes both the
            // preference and the local state, so the test checks persistence and not only the UI.
            var enabled by remember { mutableStateOf(PrivacyManager.isPersonalizedAdsEnabled(activity)) }
            RulesScreen(enabled, { PrivacyManager.setPersonalizedAdsEnabled(activity, it); enabled = it },
                call("agreement"), call("privacy"), call("children"), call("update"), call("delete"), call("logout"))
        }
        assertTrue(shows("1.27.26")) // 当前版本, from the manifest
        assertTrue(PrivacyManager.isPersonalizedAdsEnabled(activity))
        // Enabled by default; one toggle turns it off both on screen and in PrivacyManager.
        compose.onNode(isToggleable()).performClick().assertIsOff()
        assertFalse(PrivacyManager.isPersonalizedAdsEnabled(activity))
        listOf("用户协议", "隐私政策", "儿童隐私保护", "检查更新", "注销账号", "退出登录").forEach(::click)
        assertEquals(listOf("agreement", "privacy", "children", "update", "delete", "logout"), calls)
    }

    @Test
    fun feedbackRefusesShortTextThenSubmitsAndClears() {
        activity.setContent { FeedbackScreen(state = state, onBack = call("back")) }
        val field = compose.onNodeWithContentDescription("请输入您的问题和您的意见")
        // Under 5 characters with or without its spaces, so it draws the toast.
        field.performTextReplacement(" 短 ")
        click("提交")
        assertEquals("请至少填写5个字", ShadowToast.getTextOfLatestToast())
        field.performTextReplacement("签到页面很好用，希望多一些题目")
        click("提交")
        TestBackend.waitFor { state.statusMessage == "反馈提交成功，感谢您的建议" }
        compose.waitForIdle()
        // A successful submit empties the field.
        assertFalse(shows("签到页面很好用", substring = true))
    }

    @Test
    fun profileSavesTheNicknameAndUploadsTheAvatar() {
        activity.setContent { ProfileScreen(state = state, onBack = call("back")) }
        // The field is found by its content description and its whole text is replaced.
        compose.onNodeWithContentDescription("请输入昵称（2–20个字符）").performTextReplacement("答题达人")
        click("保存")
        TestBackend.waitFor { state.statusMessage == "昵称修改成功" }
        assertEquals("答题达人", me.nickname)

        compose.onNodeWithContentDescription("更换头像").performClick()
        // The avatar button launches ACTION_GET_CONTENT for a result; the test answers with a file
        // URI holding the 64 bytes 0 to 63.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val image = File(activity.cacheDir, "face.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        TestBackend.waitFor { state.statusMessage == "头像更新成功" }
        // The upload leaves a non-blank avatar on the server's user.
        assertTrue(me.avatar.isNotBlank())
    }

    @Test
    fun customerServiceOpensTheConfiguredAddressOrSaysItIsNotConfigured() {
        activity.setContent { CustomerServiceScreen(onBack = call("back")) }
        click("在线客服")
        // The intent is started after the address is fetched, so the test waits for it instead of
        // reading it at once.
        TestBackend.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val open = started()
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertTrue(open.dataString!!.endsWith("/static/service.html"))

        // An empty seed value makes the screen report that the service is not configured; finally
        // restores the value so later tests see the configured address again.
        val configured = server.seed.getProperty("splash.customer_service_url")
        server.seed.setProperty("splash.customer_service_url", "")
        try {
            click("在线客服")
            waitShows("客服暂未开放，请通过意见反馈留言")
        } finally {
            server.seed.setProperty("splash.customer_service_url", configured)
        }
    }
}

/** Settings (page 7). Its effects resume on the test thread, as on the main thread in the app, not on the IO thread they waited on. */
@RunWith(RobolectricTestRunner::class)
class SettingsCacheTest {
    /**
     * With a StandardTestDispatcher, work launched by composition runs only as the clock advances,
     * which clearToasts does one frame at a time.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun clearCacheToastsFailureThenSuccess() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Read before login, as in the other setups.
        TestBackend.server
        TestBackend.login(activity)
        val state = QuizAppStateFactory(activity.application, UnifiedRewardAdGateway(activity)).create(QuizAppState::class.java)
        // Nine no-op callbacks; only the clear-cache entry is exercised.
        activity.setContent { SettingsScreen(state, {}, {}, {}, {}, {}, {}, {}, {}, {}) }
        // A poster path that cannot be deleted (a directory with a file in it) fails the clear.
        val poster = File(activity.cacheDir, "promotion_posters/promotion_poster.png").apply { mkdirs() }
        // The file inside makes the directory non-empty, so deleting that path as a single file
        // fails.
        File(poster, "x").writeText("x")
        // A cover a previous run kept: no poster has been loaded since this start.
        val cover = File(activity.cacheDir, "drama-posters/cover").apply { parentFile!!.mkdirs(); writeText("x") }
        // Clicks the clear entry, then advances one frame on each poll until the latest toast
        // carries the expected text.
        fun clearToasts(text: String) {
            compose.onNodeWithText("清除缓存").performClick()
            TestBackend.waitFor { compose.mainClock.advanceTimeByFrame(); ShadowToast.getTextOfLatestToast() == text }
        }
        // The first clear runs with the blocking directory still in place.
        clearToasts("\u6e05\u7406\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5")
        // With the directory gone, the second clear can complete, and the kept cover has to be
        // removed with it.
        poster.deleteRecursively()
        clearToasts("\u6e05\u9664\u7f13\u5b58\u6210\u529f")
        assertFalse(cover.exists())
    }
}
