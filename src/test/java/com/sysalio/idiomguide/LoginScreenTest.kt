/*
 * Robolectric tests drive LoginActivity against the shared TestBackend server: privacy consent on
 * first launch, SMS and password login, WeChat login through WechatStandIn, password recovery, and
 * invite or registration deep links. Each test builds the screen with loginScreen, fills its views
 * and clicks. It then calls TestBackend.waitFor, which runs the main looper until the backend's
 * asynchronous answer has changed the UI. Assertions check both the views and the users stored on
 * the server. Every test after the consent one calls PrivacyManager.acceptPrivacy first so the
 * consent dialog does not cover the form, and random mobiles keep accounts from colliding on the
 * shared server.
 */
package com.sysalio.idiomguide

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.sysalio.quizreward.MainActivity
import com.sysalio.quizreward.R
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Runs under Robolectric, so dialogs, toasts and started intents are recorded by shadows where the
 * tests can read them back.
 */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    /**
     * The application context reads the same storage the activity writes, so PrivacyManager and
     * SessionManager checks see the screen's effects.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun backend() {
        TestBackend.server
    }

    /**
     * "135" plus eight random digits gives an 11-digit number, e.g. 12345678 gives "13512345678";
     * the range 10_000_000..99_999_999 has exactly eight digits.
     */
    private fun mobile() = "135" + (10_000_000..99_999_999).random()
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    /**
     * Assumes a dialog is showing; with none, getLatestDialog gives null and the call fails at
     * once.
     */
    private fun dialogButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)!!
    /**
     * Null-safe, so it returns null when no dialog has been recorded since the last
     * ShadowDialog.reset, which the absence checks rely on.
     */
    private fun dialogTitle() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialogTitle)?.text?.toString()
    /**
     * nextStartedActivity consumes the recorded intent, so a second call on the same activity
     * would read a later start.
     */
    private fun assertMainOpened(activity: Activity) =
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

    /**
     * setup runs create, start and resume, so a dialog shown at launch already exists when this
     * returns; a null intent keeps Robolectric's default launch intent.
     */
    private fun loginScreen(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup()

    @Test
    fun firstLaunchAsksForPrivacyConsent() {
        // No consent is stored yet, so the consent dialog must be the latest dialog right after
        // launch.
        val declined = loginScreen().get()
        assertEquals(declined.getString(R.string.privacy_consent_title), dialogTitle())
        // The tertiary button opens LegalActivity with type "privacy", and the test can still
        // reach the negative button on the latest dialog afterwards.
        dialogButton(R.id.dialogTertiaryButton).performClick()
        val policy = shadowOf(declined).nextStartedActivity
        assertEquals(LegalActivity::class.java.name, policy.component!!.className)
        assertEquals("privacy", policy.getStringExtra("type"))
        // Declining finishes the screen and leaves hasAcceptedPrivacy false.
        dialogButton(R.id.dialogNegativeButton).performClick()
        assertTrue(declined.isFinishing)
        assertFalse(PrivacyManager.hasAcceptedPrivacy(app))

        // Nothing was stored by the refusal, so a new launch shows the dialog again; accepting
        // stores consent and keeps the screen open.
        val accepted = loginScreen().get()
        dialogButton(R.id.dialogPositiveButton).performClick()
        assertTrue(PrivacyManager.hasAcceptedPrivacy(app))
        assertFalse(accepted.isFinishing)
        // with consent given the dialog is not shown again
        ShadowDialog.reset()
        loginScreen()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun smsLoginChecksTheFormSendsTheCodeAndLogsInWithTheInviteCode() {
        // Consent is stored up front so no dialog sits over the form.
        PrivacyManager.acceptPrivacy(app)
        // An existing user acts as inviter; its invite code should link the new account on
        // registration.
        val inviter = TestBackend.server.addUser(mobile(), "secret123")
        val mobile = mobile()
        val activity = loginScreen().get()
        val account = activity.findViewById<EditText>(R.id.accountInput)!!
        val button = activity.findViewById<TextView>(R.id.accountLoginButton)!!
        account.setText(mobile)
        // The mobile is valid here but the agreement box is unchecked, so the click only shows the
        // agreement prompt in the feedback line.
        button.performClick()
        assertEquals("ⓘ  请阅读并勾选相关协议", text(activity, R.id.loginFeedbackText))
        activity.findViewById<CheckBox>(R.id.agreementCheck)!!.isChecked = true
        // With the agreement ticked, a seven-digit number fails the 11-digit check.
        account.setText("1350000")
        button.performClick()
        assertEquals("ⓘ  请输入正确的11位手机号", text(activity, R.id.loginFeedbackText))

        account.setText(mobile)
        activity.findViewById<View>(R.id.inviteCodeToggle)!!.performClick()
        // The inviter's code is entered in lower case; the inviterId check below shows it is still
        // matched.
        activity.findViewById<EditText>(R.id.inviteCodeInput)!!.setText(inviter.inviteCode.lowercase())
        button.performClick()
        // The SMS code row becomes visible only after the backend has answered the send request,
        // so the test polls for it.
        TestBackend.waitFor { activity.findViewById<View>(R.id.smsCodeRow)!!.visibility == View.VISIBLE }
        // lastCode reads the code the server issued for this mobile under the "mobilelogin" scene.
        val code = TestBackend.server.lastCode(mobile, "mobilelogin")
        assertEquals("当前为测试模式，验证码：$code", text(activity, R.id.loginStatusText))
        // The mobile is masked to its first three and last four digits, e.g. 13512345678 becomes
        // 135****5678.
        assertEquals("验证码已发送至 +86 ${mobile.take(3)}****${mobile.takeLast(4)}", text(activity, R.id.smsPageDescription))
        // No button is clicked after the code is typed, so the test expects entering the code
        // alone to submit the login.
        activity.findViewById<EditText>(R.id.captchaInput)!!.setText(code)
        TestBackend.waitFor { activity.isFinishing }
        assertMainOpened(activity)
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        // The server record shows the invite code was applied at registration, and the saved
        // session holds the new user's id.
        val user = TestBackend.server.users.byMobile(mobile)
        assertEquals(inviter.id, user.inviterId)
        assertEquals(user.id.toString(), SessionManager(app).userId)
    }

    @Test
    fun passwordLoginRefusesAWrongPasswordAndAcceptsTheRightOne() {
        PrivacyManager.acceptPrivacy(app)
        val mobile = mobile()
        TestBackend.server.addUser(mobile, "rightpass1")
        val activity = loginScreen().get()
        activity.findViewById<CheckBox>(R.id.agreementCheck)!!.isChecked = true
        // The mode switch shows the password row; the assertion checks it before any input is
        // entered.
        activity.findViewById<View>(R.id.switchLoginModeButton)!!.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.passwordRow)!!.visibility)
        activity.findViewById<EditText>(R.id.accountInput)!!.setText(mobile)
        val password = activity.findViewById<EditText>(R.id.passwordInput)!!
        password.setText("wrongpass1")
        activity.findViewById<View>(R.id.accountLoginButton)!!.performClick()
        // The feedback line becomes visible only once the server has rejected the password.
        TestBackend.waitFor { activity.findViewById<View>(R.id.loginFeedbackText)!!.visibility == View.VISIBLE }
        assertEquals("ⓘ  账号或密码错误", text(activity, R.id.loginFeedbackText))
        // On this error the password text turns red, Color.rgb(212, 38, 57).
        assertEquals(Color.rgb(212, 38, 57), password.currentTextColor)

        // Same screen and same mobile; only the password changes, so a failed attempt does not
        // block a retry.
        password.setText("rightpass1")
        activity.findViewById<View>(R.id.accountLoginButton)!!.performClick()
        TestBackend.waitFor { activity.isFinishing }
        assertMainOpened(activity)
    }

    @Test
    fun wechatLoginGoesThroughWechatAndKeepsOneAccountPerWechatUser() {
        PrivacyManager.acceptPrivacy(app)
        // A random WeChat user id makes this run create a new account rather than reuse one from
        // another test.
        WXAPIFactory.wechatUser = "u" + (100_000..999_999).random()
        val login = loginScreen()
        val activity = login.get()
        activity.findViewById<CheckBox>(R.id.agreementCheck)!!.isChecked = true
        // userCancels is set back in finally, so a failing click cannot leave later WeChat flows
        // canceled.
        WXAPIFactory.userCancels = true
        try {
            activity.findViewById<View>(R.id.wechatLoginButton)!!.performClick()
        } finally {
            WXAPIFactory.userCancels = false
        }
        assertEquals(activity.getString(R.string.wechat_authorizing), text(activity, R.id.loginStatusText))
        // newIntent hands the WeChat reply to the running activity; with userCancels set, the
        // status line reports the canceled authorization.
        login.newIntent(WechatStandIn.answer(activity))
        assertEquals("已取消微信授权", text(activity, R.id.loginStatusText))

        activity.findViewById<View>(R.id.wechatLoginButton)!!.performClick()
        login.newIntent(WechatStandIn.answer(activity))
        // A first WeChat login is offered the auto-arrival dialog; declining it still opens
        // MainActivity.
        TestBackend.waitFor { dialogTitle() == "开通微信零钱自动到账" }
        dialogButton(R.id.dialogNegativeButton).performClick()
        assertMainOpened(activity)
        val userId = SessionManager(app).userId
        // The server marks the account as WeChat bound.
        assertTrue(TestBackend.server.users.byId(userId.toInt()).wechatBound)

        // the same WeChat user again: the same account, and the offer is not repeated
        SessionManager(app).clear()
        ShadowDialog.reset()
        val again = loginScreen()
        again.get().findViewById<CheckBox>(R.id.agreementCheck)!!.isChecked = true
        again.get().findViewById<View>(R.id.wechatLoginButton)!!.performClick()
        again.newIntent(WechatStandIn.answer(again.get()))
        TestBackend.waitFor { again.get().isFinishing }
        assertMainOpened(again.get())
        // The same WeChat user gets no repeated offer and lands on the same user id.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(userId, SessionManager(app).userId)
    }

    @Test
    fun passwordRecoveryReturnsWithTheMobileInPasswordMode() {
        PrivacyManager.acceptPrivacy(app)
        val mobile = mobile()
        val activity = loginScreen().get()
        activity.findViewById<EditText>(R.id.accountInput)!!.setText(mobile)
        // Switching to password mode and back leaves a typed password behind, which the returning
        // result must clear.
        activity.findViewById<View>(R.id.switchLoginModeButton)!!.performClick()
        activity.findViewById<EditText>(R.id.passwordInput)!!.setText("forgotten1")
        activity.findViewById<View>(R.id.switchLoginModeButton)!!.performClick()
        activity.findViewById<View>(R.id.forgotPasswordButton)!!.performClick()
        // Recovery is started for a result and carries the typed mobile under "recovery_mobile".
        val recovery = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PasswordRecoveryActivity::class.java.name, recovery.component!!.className)
        assertEquals(mobile, recovery.getStringExtra("recovery_mobile"))

        // Simulates the recovery screen returning RESULT_OK with the mobile, as it would after a
        // reset.
        shadowOf(activity).receiveResult(recovery, Activity.RESULT_OK, Intent().putExtra("recovery_mobile", mobile))
        assertEquals(mobile, text(activity, R.id.accountInput))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.passwordRow)!!.visibility)
        assertEquals("", text(activity, R.id.passwordInput))
        // The switch button shows the R.string.fujuli_login_sms label, the one it carries while
        // password mode is on.
        assertEquals(activity.getString(R.string.fujuli_login_sms), text(activity, R.id.switchLoginModeButton))
        assertEquals("密码已重置，请使用新密码登录", text(activity, R.id.loginStatusText))
    }

    @Test
    fun inviteLinkPrefillsTheCodeAndSetsTheReferralGuard() {
        PrivacyManager.acceptPrivacy(app)
        // The lower-case code in the link is shown upper-cased, and the invite field is made
        // visible.
        val invited = loginScreen(Intent(Intent.ACTION_VIEW, Uri.parse("idiomguide://invite?code=cy12ab34"))).get()
        assertEquals("CY12AB34", text(invited, R.id.inviteCodeInput))
        assertEquals(View.VISIBLE, invited.findViewById<View>(R.id.inviteCodeInput)!!.visibility)
        // A plain invite link does not set the referral guard.
        assertFalse(ReferralLoginGuard.isAccountLoginRequired(app))

        // action=account_login sets the guard and prefills the mobile; the code is filled
        // asynchronously here, hence the wait.
        val referred = loginScreen(Intent(Intent.ACTION_VIEW,
            Uri.parse("idiomguide://invite?code=CY56CD78&action=account_login&mobile=13511112222"))).get()
        TestBackend.waitFor { text(referred, R.id.inviteCodeInput) == "CY56CD78" }
        assertTrue(ReferralLoginGuard.isAccountLoginRequired(app))
        assertEquals("13511112222", text(referred, R.id.accountInput))
        assertEquals("检测到好友邀请，请先使用手机号登录；绑定微信后以后可直接微信登录", text(referred, R.id.loginStatusText))
        referred.findViewById<CheckBox>(R.id.agreementCheck)!!.isChecked = true
        // While the guard is set, WeChat login is refused with a prompt to log in by phone first.
        referred.findViewById<View>(R.id.wechatLoginButton)!!.performClick()
        assertEquals("ⓘ  请先用手机号登录，再绑定微信", text(referred, R.id.loginFeedbackText))

        // registered=1 stores the mobile in ReferralLoginGuard and opens the screen in password
        // mode.
        val registered = loginScreen(Intent(Intent.ACTION_VIEW,
            Uri.parse("idiomguide://login?registered=1&mobile=13533334444"))).get()
        assertEquals("13533334444", ReferralLoginGuard.getRegisteredMobile(app))
        assertEquals(View.VISIBLE, registered.findViewById<View>(R.id.passwordRow)!!.visibility)
        assertEquals("注册和邀请关系已保存，请先用刚注册的手机号登录；登录后可绑定微信", text(registered, R.id.loginStatusText))

        // an attribution payload that is the bare code
        InviteLinkManager.clearPendingInviteCode(app)
        // The query is only the code with no key, yet the screen still extracts it and upper-cases
        // it.
        val bare = loginScreen(Intent(Intent.ACTION_VIEW, Uri.parse("idiomguide://login?cy90ef12"))).get()
        TestBackend.waitFor { text(bare, R.id.inviteCodeInput) == "CY90EF12" }
    }
}
