/*
 * Robolectric tests of WalletActivity and the WeChat payout authorization flow against
 * TestBackend. user creates a signed-in account with today's ads watched and extra points, then
 * edits the server's User object directly. authorize completes the transfer authorization on the
 * server so payouts need no WeChat step. wallet builds the screen and waits until the points text
 * is filled; tests then read amounts, cards and button state or drive withdraw and the confirm
 * dialog, waiting for toasts. WeChat replies come back through WechatStandIn.answer and
 * ActivityController.newIntent.
 */
package com.sysalio.idiomguide

import android.app.Application
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import backend.User
import com.sysalio.quizreward.MainActivity
import com.sysalio.quizreward.R
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    /**
     * The application context shares storage with the activities, so SessionManager reads here see
     * their writes.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun backend() {
        TestBackend.server
        // Consent is stored before each test so LoginActivity shows no consent dialog over the
        // WeChat flows.
        PrivacyManager.acceptPrivacy(app)
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    private fun dialogButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)!!
    private fun dialogTitle() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialogTitle)?.text?.toString()

    /** A signed-in user with [points] cash points besides five ads watched today (150 points). */
    private fun user(points: Int, bound: Boolean): Pair<User, String> {
        // Five ads add 150 points; e.g. user(120, false) holds 270 points and cannot withdraw,
        // being unbound. The token is returned for direct ApiClient calls.
        val login = TestBackend.login(app)
        WechatStandIn.watchAds(login.token, 5)
        val user = TestBackend.server.users.byId(login.userId.toInt())
        user.cashPoints += points
        user.wechatBound = bound
        return user to login.token
    }

    /** The user confirms the no-confirm payout authorization in WeChat. */
    private fun authorize(user: User, token: String) {
        // Starting the authorization and then confirming it on the server grants the no-confirm
        // payout; the assertion requires the server to report the confirmation worked.
        TestBackend.call<JSONObject> { ApiClient.startWechatAuthorization(token, "test-device", it) }
        assertTrue(TestBackend.server.confirmTransferAuthorization(user.id))
    }

    private fun wallet(): ActivityController<WalletActivity> {
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup()
        // The points text is empty until the wallet has loaded from the backend, so returning
        // earlier would read blank views.
        TestBackend.waitFor { text(wallet.get(), R.id.walletCashPointsText).isNotEmpty() }
        return wallet
    }

    private fun cards(wallet: WalletActivity): List<String> {
        val row = wallet.findViewById<LinearLayout>(R.id.walletAmountCards)!!
        // Only TextView children count; each card's text is an amount and a label separated by a
        // newline.
        return (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<TextView>().map { it.text.toString() }
    }

    private fun withdraw(wallet: WalletActivity, amount: String? = null) {
        // A null amount leaves the input as the screen filled it; the toast reset makes a later
        // read see only this click's toast.
        if (amount != null) wallet.findViewById<EditText>(R.id.withdrawAmountInput)!!.setText(amount)
        ShadowToast.reset()
        wallet.findViewById<View>(R.id.withdrawButton)!!.performClick()
    }

    @Test
    fun walletShowsTheAccountAndTheAmountsOfAFirstAndALaterWithdrawal() {
        val (user, token) = user(120, false)
        val first = wallet().get()
        // 120 + 150 = 270 points, shown as ¥2.70, so 100 points make one yuan.
        assertEquals("270 收益积分", text(first, R.id.walletCashPointsText))
        assertEquals("约 ¥2.70", text(first, R.id.walletBalanceText))
        assertEquals(first.getString(R.string.wallet_pending_format, 0.0), text(first, R.id.walletPendingText))
        assertEquals(first.getString(R.string.wallet_tier_format, "首次体验提现", 0.3), text(first, R.id.walletTierText))
        assertEquals("微信账号：未绑定（点击这里绑定后可提现）", text(first, R.id.walletWechatStatusText))
        assertEquals("今日有效广告 5/5 条", text(first, R.id.walletAdProgress))
        // The first withdrawal has a single fixed 0.30 card, and the button stays disabled while
        // WeChat is unbound.
        assertEquals(listOf("0.30 元\n本次固定档"), cards(first))
        assertFalse(first.findViewById<View>(R.id.withdrawButton)!!.isEnabled)

        // 2000 points minus three withdrawals of 0.30 + 0.50 + 1.00 = 1.80 yuan, 180 points,
        // leaves 1820 points, ¥18.20.
        user.wechatBound = true
        user.cashPoints = 2000
        authorize(user, token)
        for (amount in listOf(0.3, 0.5, 1.0)) {
            TestBackend.call<JSONObject> { ApiClient.withdraw(token, amount, "test-device", it) }
        }
        val later = wallet().get()
        assertEquals("约 ¥18.20", text(later, R.id.walletBalanceText))
        // After three withdrawals the regular tier applies with a ¥5.00 minimum, and the cards
        // offer the minimum, the full balance or a custom amount.
        assertEquals(later.getString(R.string.wallet_tier_format, "常规提现", 5.0), text(later, R.id.walletTierText))
        assertEquals("微信账号：已绑定 · 免确认收款已授权", text(later, R.id.walletWechatStatusText))
        assertEquals(listOf("5.00 元\n最低可提", "18.20 元\n全部余额", "其他金额\n手动输入"), cards(later))
        assertTrue(later.findViewById<View>(R.id.withdrawButton)!!.isEnabled)
    }

    @Test
    fun withdrawRefusesBadAmountsAndSubmitsAConfirmedOne() {
        val (user, token) = user(0, true)
        authorize(user, token)
        val wallet = wallet().get()
        assertTrue(wallet.findViewById<View>(R.id.withdrawButton)!!.isEnabled)
        // "1.2.3" is not a number, 0.1 is under the 0.30 minimum and 99 exceeds the balance; each
        // is refused with a toast before any dialog.
        withdraw(wallet, "1.2.3")
        assertEquals(wallet.getString(R.string.withdraw_amount_invalid), ShadowToast.getTextOfLatestToast())
        withdraw(wallet, "0.1")
        assertEquals(wallet.getString(R.string.withdraw_min_tip, 0.3), ShadowToast.getTextOfLatestToast())
        withdraw(wallet, "99")
        assertEquals("请输入可提现余额以内的金额", ShadowToast.getTextOfLatestToast())

        // 0.30 passes, so a confirmation dialog opens; confirming pays out through the already
        // granted authorization.
        withdraw(wallet, "0.30")
        assertEquals(wallet.getString(R.string.confirm_withdraw_title), dialogTitle())
        dialogButton(R.id.dialogPositiveButton).performClick()
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "微信打款成功" }
        // 150 − 30 = 120 points, ¥1.20, and the next tier is the second withdrawal at 0.50.
        assertEquals(120, user.cashPoints)
        TestBackend.waitFor { text(wallet, R.id.walletBalanceText) == "约 ¥1.20" }
        assertEquals(wallet.getString(R.string.wallet_tier_format, "第二次提现", 0.5), text(wallet, R.id.walletTierText))
    }

    @Test
    fun aWithdrawalThatNeedsAuthorizationGoesThroughWechat() {
        // Bound but never authorized, so the first withdrawal needs the WeChat authorization step.
        val (user, _) = user(0, true)
        val controller = wallet()
        val wallet = controller.get()
        // userCancels is reset in finally so a failing step cannot leave later WeChat flows
        // canceled.
        WXAPIFactory.userCancels = true
        try {
            withdraw(wallet)
            dialogButton(R.id.dialogPositiveButton).performClick()
            TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "首次提现需授权一次，授权后以后自动到账无需逐笔确认" }
        } finally {
            WXAPIFactory.userCancels = false
        }
        // The canceled reply shows its toast and takes no points, leaving 150.
        controller.newIntent(WechatStandIn.answer(wallet))
        assertEquals("已取消免确认收款授权", ShadowToast.getTextOfLatestToast())
        assertEquals(150, user.cashPoints)

        TestBackend.waitFor { wallet.findViewById<View>(R.id.withdrawButton)!!.isEnabled }
        withdraw(wallet)
        dialogButton(R.id.dialogPositiveButton).performClick()
        // The second attempt opens WeChat; peek leaves the started intent recorded instead of
        // consuming it.
        TestBackend.waitFor { shadowOf(wallet).peekNextStartedActivity() != null }
        // The server confirmation comes before the reply, so the reply completes the payout: 150 −
        // 30 = 120 points and the user authorized.
        assertTrue(TestBackend.server.confirmTransferAuthorization(user.id))
        controller.newIntent(WechatStandIn.answer(wallet))
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "微信打款成功" }
        assertEquals(120, user.cashPoints)
        assertTrue(user.transferAuthorized)
    }

    @Test
    fun afterWechatLoginTheAutoArrivalOfferAuthorizesThroughWechat() {
        // A fresh WeChat user id makes this a first login, so the auto-arrival offer appears.
        WXAPIFactory.wechatUser = "a" + (100_000..999_999).random()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = login.get()
        activity.findViewById<CheckBox>(R.id.agreementCheck)!!.isChecked = true
        activity.findViewById<View>(R.id.wechatLoginButton)!!.performClick()
        login.newIntent(WechatStandIn.answer(activity))
        TestBackend.waitFor { dialogTitle() == "开通微信零钱自动到账" }
        // Accepting the offer waits for confirmation in WeChat, which the status line asks for.
        dialogButton(R.id.dialogPositiveButton).performClick()
        TestBackend.waitFor { text(activity, R.id.loginStatusText) == "请在微信确认开通自动到账" }
        val user = TestBackend.server.users.byId(SessionManager(app).userId.toInt())
        // The server confirms first; delivering the reply then finishes login into MainActivity
        // with the success toast.
        assertTrue(TestBackend.server.confirmTransferAuthorization(user.id))
        login.newIntent(WechatStandIn.answer(activity))
        TestBackend.waitFor { activity.isFinishing }
        assertEquals("微信零钱自动到账已开通", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(user.transferAuthorized)

        // the next login of this user goes straight on
        SessionManager(app).clear()
        ShadowDialog.reset()
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup()
        again.get().findViewById<CheckBox>(R.id.agreementCheck)!!.isChecked = true
        again.get().findViewById<View>(R.id.wechatLoginButton)!!.performClick()
        again.newIntent(WechatStandIn.answer(again.get()))
        TestBackend.waitFor { again.get().isFinishing }
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun theWechatRowBindsWechatAndTheRecordsButtonOpensTheRecords() {
        val (user, _) = user(0, false)
        // A fresh WeChat id is the account that the wallet row will bind.
        WXAPIFactory.wechatUser = "b" + (100_000..999_999).random()
        val wallet = wallet().get()
        // The records button opens MineRecordsActivity.
        wallet.findViewById<View>(R.id.walletRecordsButton)!!.performClick()
        assertEquals(MineRecordsActivity::class.java.name, shadowOf(wallet).nextStartedActivity.component!!.className)

        wallet.findViewById<View>(R.id.walletWechatRow)!!.performClick()
        assertEquals("请在微信确认绑定", ShadowToast.getTextOfLatestToast())
        // The WeChat reply for binding is addressed to LoginActivity, so building that activity
        // with it completes the bind.
        val back = WechatStandIn.answer(wallet)
        assertEquals(LoginActivity::class.java.name, back.component!!.className)
        Robolectric.buildActivity(LoginActivity::class.java, back).setup()
        // The server stores the WeChat openid on this user, and the session stays on the same user
        // id with the bound flag set.
        TestBackend.waitFor { user.wechatBound }
        assertEquals(WXAPIFactory.wechatUser, user.wechatOpenId)
        assertTrue(SessionManager(app).isWechatBound)
        assertEquals(user.id.toString(), SessionManager(app).userId)
    }
}
