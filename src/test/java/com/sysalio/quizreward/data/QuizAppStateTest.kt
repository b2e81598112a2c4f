package com.sysalio.quizreward.data

import android.net.Uri
import androidx.activity.ComponentActivity
import com.sysalio.idiomguide.ApiClient
import com.sysalio.idiomguide.PrivacyManager
import com.sysalio.idiomguide.SessionManager
import com.sysalio.idiomguide.TestBackend
import com.sysalio.quizreward.ads.RewardOrderRecovery
import com.sysalio.quizreward.ads.UnifiedRewardAdGateway
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizAppStateTest {
    private lateinit var activity: ComponentActivity
    private lateinit var login: ApiClient.LoginResult
    private lateinit var state: QuizAppState

    @Before
    fun signedInState() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Consent and login come before the state is created, because creating it starts the first
        // refresh, which the setup waits for.
        PrivacyManager.acceptPrivacy(activity)
        login = TestBackend.login(activity)
        state = QuizAppStateFactory(activity.application, UnifiedRewardAdGateway(activity))
            .create(QuizAppState::class.java)
        TestBackend.waitFor { !state.loading }
    }

    private fun watchCash() {
        // Moves the server clock past the minimum spacing between rewarded ads before each watch.
        TestBackend.server.advanceTime(31)
        state.watchCashRewardAd("task_1")
        TestBackend.waitFor { !state.adLoading }
    }

    @Test
    fun refreshLoadsProfileTasksAndOffersTheNewcomerPacketOnce() {
        assertEquals(login.userId, state.profile.userId)
        assertEquals(listOf("task_1"), state.adTasks.map { it.taskCode })
        assertTrue(state.newcomerDialogVisible)
        state.dismissNewcomerReward()
        // After the packet is dismissed, a refresh does not offer it again.
        state.refresh()
        TestBackend.waitFor { !state.loading }
        assertFalse(state.newcomerDialogVisible)
    }

    @Test
    fun signInOncePerDayMilestoneAndMakeup() {
        state.signIn()
        TestBackend.waitFor { state.statusMessage != null }
        assertEquals("签到成功", state.statusMessage)
        assertTrue(state.profile.signedToday)
        state.clearStatus()
        state.signIn()
        // A second sign-in on the same day sets no message; it is checked at once, without a wait.
        assertNull(state.statusMessage)

        for (day in 2..3) {
            // Each pass moves one day ahead, so the account signs in on three days in a row and
            // the three-day milestone can be claimed.
            TestBackend.server.advanceTime(86_400)
            state.refresh()
            TestBackend.waitFor { !state.loading && !state.profile.signedToday }
            state.signIn()
            TestBackend.waitFor { state.profile.signedToday }
        }
        state.claimSignMilestone(3)
        TestBackend.waitFor { state.statusMessage == "签到奖励领取成功" }

        // Moving two days ahead leaves a day unsigned, which shows up in missedDates; the makeup
        // ad then grants one card.
        TestBackend.server.advanceTime(2 * 86_400)
        state.watchMakeupAd()
        TestBackend.waitFor { state.redPacketReceipt != null }
        assertEquals("makeup", state.redPacketReceipt!!.rewardType)
        assertEquals(1, state.profile.makeupCards)
        val missed = state.profile.missedDates.last()
        state.makeup(missed)
        TestBackend.waitFor { state.statusMessage == "补签成功" }
        // Making up the most recent missed date removes it from missedDates and uses the card,
        // leaving 0.
        assertFalse(missed in state.profile.missedDates)
        assertEquals(0, state.profile.makeupCards)
    }

    @Test
    fun cashRedPacketIsCreditedByTheServerAndBlockedTasksShowNoAd() {
        val before = state.profile.cashPoints
        watchCash()
        val receipt = state.redPacketReceipt!!
        assertEquals("cash", receipt.rewardType)
        // One cash ad is worth 30 points, and they are added to cashPoints.
        assertEquals(30, receipt.pointsAwarded)
        assertEquals(before + 30, state.profile.cashPoints)
        val order = TestBackend.call<JSONObject> { ApiClient.getRewardOrderStatus(login.token, receipt.orderNo, it) }
        // The server's own record of the order, read through ApiClient, must carry status 2 once
        // the reward is credited.
        assertEquals(2, order.getInt("status"))

        // Once the server marks the account at risk, watching is refused with its message before
        // any ad loads: adLoading stays false and there is no receipt.
        TestBackend.server.users.byId(login.userId.toInt()).riskMessage = "账号存在异常，暂停广告任务"
        state.dismissRedPacketReceipt()
        state.refresh()
        TestBackend.waitFor { !state.loading }
        state.watchCashRewardAd("task_1")
        assertEquals("账号存在异常，暂停广告任务", state.statusMessage)
        assertFalse(state.adLoading)
        assertNull(state.redPacketReceipt)
    }

    @Test
    fun newcomerPacketIsClaimedOnce() {
        state.claimNewcomerReward()
        TestBackend.waitFor { state.statusMessage != null }
        assertEquals("新人红包领取成功，29积分已到账", state.statusMessage)
        assertTrue(state.profile.newcomerReward.claimed)
        // The account starts with 0 points, so the 29-point packet leaves exactly 29.
        assertEquals(29, state.profile.cashPoints)
        assertFalse(state.newcomerDialogVisible)
    }

    @Test
    fun wheelTurnsFromAdPointsSpinAndRecords() {
        // Three cash ads are expected to yield exactly one wheel turn.
        repeat(3) { watchCash() }
        state.refreshWheel()
        TestBackend.waitFor { !state.wheelBusy }
        val turns = state.wheel!!.remaining
        assertEquals(1, turns)
        state.spinWheel()
        TestBackend.waitFor { !state.wheelBusy && state.wheelWin != null }
        assertTrue(state.wheelWin!! > 0)
        assertEquals(turns - 1, state.wheel!!.remaining)
        state.loadWheelRecords(reset = true)
        TestBackend.waitFor { !state.wheelRecordsBusy }
        // The records hold just the one spin, with its points, and report no further page.
        assertEquals(listOf(state.wheelWin), state.wheelRecords.map { it.points })
        assertFalse(state.wheelRecordsHasMore)
    }

    @Test
    fun rewardedOrderThatNeverReachedTheServerIsCompletedOnRefresh() {
        val orderNo = TestBackend.call<ApiClient.OrderResult> {
            ApiClient.createOrder(login.token, state.adTasks.single().id, "device", "cash", it)
        }.orderNo
        TestBackend.server.advanceTime(31)
        // The order is created on the server and recorded locally as created and confirmed, but
        // never completed there; the next refresh must complete it, adding its 30 points.
        RewardOrderRecovery(activity).apply { created(orderNo); confirmed(orderNo); release(orderNo) }
        val before = state.profile.cashPoints
        state.refresh()
        TestBackend.waitFor { !state.loading && state.statusMessage != null }
        assertEquals("已核对上次广告奖励，账户正在刷新", state.statusMessage)
        assertEquals(before + 30, state.profile.cashPoints)
    }

    @Test
    fun nicknameAvatarAndFeedback() {
        state.updateNickname("a")
        TestBackend.waitFor { state.statusMessage != null }
        // One character is below the 2 to 20 allowed, so the name is refused with a message.
        assertEquals("昵称请输入2-20个字符", state.statusMessage)
        state.updateNickname("  答题达人  ")
        TestBackend.waitFor { state.statusMessage == "昵称修改成功" }
        // Surrounding spaces are trimmed, and the new name is stored in the session too.
        assertEquals("答题达人", state.profile.nickname)
        assertEquals("答题达人", SessionManager(activity).nickname)

        val image = File(activity.cacheDir, "face.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        state.uploadAvatar(Uri.fromFile(image))
        TestBackend.waitFor { state.statusMessage == "头像更新成功" }
        assertTrue(state.profile.avatar.startsWith("http://127.0.0.1:"))

        var sent = false
        // One character is below the 5 to 1000 allowed, so the success callback is not called and
        // only the message is set.
        state.submitFeedback("短", "", { sent = true })
        TestBackend.waitFor { !state.feedbackSubmitting }
        assertEquals("反馈内容请输入5-1000个字符", state.statusMessage)
        state.submitFeedback("签到页面很好用，希望多一些题目", "13900000000", { sent = true })
        TestBackend.waitFor { sent }
        assertEquals("反馈提交成功，感谢您的建议", state.statusMessage)
    }
}
