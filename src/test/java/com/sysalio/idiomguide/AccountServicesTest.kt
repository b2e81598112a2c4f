/*
 * Robolectric tests of account and app-service screens against a local TestBackend: the legal
 * documents, password recovery, the update check, and the notice dialog. Each test drives real
 * views by id and waits through TestBackend.waitFor for the results of network calls.
 */
package com.sysalio.idiomguide

import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.net.Uri
import android.content.Intent
import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.sysalio.quizreward.R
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountServicesTest {
    @Before
    fun backend() {
        // Only reads TestBackend.server, so whatever its first access sets up happens before each
        // test body.
        TestBackend.server
    }

    private fun texts(group: LinearLayout) = (0 until group.childCount).map { group.getChildAt(it) }
        .filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun legalDocumentsShowTheirSectionsAndLinks() {
        for ((type, title) in listOf("agreement" to R.string.user_agreement_title,
                "privacy" to R.string.privacy_policy_title, "children" to R.string.children_privacy_title)) {
            val activity = Robolectric.buildActivity(LegalActivity::class.java,
                Intent().putExtra(LegalActivity.EXTRA_TYPE, type)).setup().get()
            assertEquals(activity.getString(title), activity.findViewById<TextView>(R.id.legalTitle)!!.text.toString())
            val lines = texts(activity.findViewById(R.id.legalDocument)!!)
            // Each document must have at least one section heading, written as Chinese numerals
            // followed by "、" and a title.
            assertTrue(lines.any { Regex("^[一二三四五六七八九十]+、.+").matches(it) })
        }
        val privacy = Robolectric.buildActivity(LegalActivity::class.java,
            Intent().putExtra(LegalActivity.EXTRA_TYPE, "privacy")).setup().get()
        val document = privacy.findViewById<LinearLayout>(R.id.legalDocument)!!
        // the SDK catalogue is drawn as tables of label/value rows
        assertTrue((0 until document.childCount).any { document.getChildAt(it) is LinearLayout })
        val linked = (0 until document.childCount).map { document.getChildAt(it) }.filterIsInstance<TextView>()
            .first { it.text.contains("《用户协议》") || it.text.contains("《福聚里用户协议》") }
        // Picks the clickable span whose own text contains "用户协议", since the line can hold more
        // than one link.
        val span = (linked.text as SpannableString).getSpans(0, linked.text.length, ClickableSpan::class.java)
            .first { (linked.text as SpannableString).subSequence((linked.text as SpannableString).getSpanStart(it),
                (linked.text as SpannableString).getSpanEnd(it)).contains("用户协议") }
        span.onClick(linked)
        val opened = shadowOf(privacy).nextStartedActivity
        assertEquals("agreement", opened.getStringExtra(LegalActivity.EXTRA_TYPE))
        privacy.findViewById<View>(R.id.legalBack)!!.performClick()
        assertTrue(privacy.isFinishing)
    }

    @Test
    fun passwordRecoveryResetsThePasswordThroughTheServer() {
        val mobile = "13900000001"
        TestBackend.server.addUser(mobile, "oldpass1")
        val controller = Robolectric.buildActivity(PasswordRecoveryActivity::class.java).setup()
        val activity = controller.get()
        val status = activity.findViewById<TextView>(R.id.recoveryStatus)!!
        val submit = activity.findViewById<TextView>(R.id.recoverySubmit)!!
        activity.findViewById<EditText>(R.id.recoveryMobile)!!.setText("2390000000")
        submit.performClick()
        // A 10-digit number is refused on the client side with the 11-digit message.
        assertTrue(status.text.endsWith("请输入正确的11位手机号"))

        activity.findViewById<EditText>(R.id.recoveryMobile)!!.setText(mobile)
        submit.performClick()
        val code = activity.findViewById<EditText>(R.id.recoveryCode)!!
        TestBackend.waitFor { code.isShown && activity.findViewById<View>(R.id.recoveryVerificationCells)!!.visibility == View.VISIBLE }
        val sent = TestBackend.server.lastCode(mobile, "resetpwd")
        // Guarantees a wrong code: it uses 111111 when the server sent 000000, and 000000
        // otherwise.
        code.setText(if (sent == "000000") "111111" else "000000")
        TestBackend.waitFor { status.text.endsWith("验证码错误") }

        code.setText(sent)
        val password = activity.findViewById<EditText>(R.id.recoveryPassword)!!
        // Only a correct code reveals the password row.
        TestBackend.waitFor { activity.findViewById<View>(R.id.recoveryPasswordRow)!!.visibility == View.VISIBLE }
        password.setText("new pass")
        submit.performClick()
        // The space makes the password invalid, so the rule of 6 to 32 characters with no spaces
        // is shown.
        assertTrue(status.text.endsWith("新密码应为6–32位，且不能包含空格"))
        password.setText("newpass99")
        submit.performClick()
        TestBackend.waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(mobile, shadowOf(activity).resultIntent.getStringExtra("recovery_mobile"))

        // Logging in with the new password through ApiClient proves the server really changed it.
        val login = TestBackend.call<ApiClient.LoginResult> { ApiClient.loginPassword(mobile, "newpass99", it) }
        assertFalse(login.token.isEmpty())
    }

    @Test
    fun updateCheckShowsTheNewVersionOrSaysItIsCurrentOrFails() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TestBackend.server.setLatestVersion(75, "1.28.0", "修复若干问题")
        AppUpdateManager.check(activity, true)
        TestBackend.waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        assertEquals("版本：1.28.0", dialog.findViewById<TextView>(R.id.updateVersion)!!.text.toString())
        assertEquals("修复若干问题", dialog.findViewById<TextView>(R.id.updateContent)!!.text.toString())
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Robolectric numbers downloads from 0, which the app reads as "not enqueued"; a real one starts at 1
        activity.getSystemService(DownloadManager::class.java)!!.enqueue(DownloadManager.Request(Uri.parse("http://127.0.0.1/")))
        // The primary button starts the in-app download, with a toast and the progress group
        // visible.
        dialog.findViewById<View>(R.id.updatePrimary)!!.performClick()
        assertEquals("新版开始下载，切换后台后可在通知栏查看进度", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.updateProgressGroup)!!.visibility)
        // The secondary button opens the package address in a browser.
        dialog.findViewById<View>(R.id.updateSecondary)!!.performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.endsWith(".apk"))

        // Version 74 does not count as newer here, so the check reports that the app is current.
        TestBackend.server.setLatestVersion(74, "1.27.26", "")
        ShadowToast.reset()
        AppUpdateManager.check(activity, true)
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast())

        val address = AppConfig.API_BASE_URLS[0]
        // Port 1 on the loopback address refuses the connection, so the check ends in the error
        // dialog. The shared address list is restored in finally so later tests reach the server.
        AppConfig.API_BASE_URLS[0] = "http://127.0.0.1:1"
        try {
            ShadowDialog.reset()
            AppUpdateManager.check(activity, true)
            TestBackend.waitFor { ShadowDialog.getLatestDialog() != null }
            val error = ShadowDialog.getLatestDialog()
            assertEquals("检查更新未完成", error.findViewById<TextView>(R.id.dialogTitle)!!.text.toString())
            assertEquals("网络连接失败，请检查网络后重试", error.findViewById<TextView>(R.id.dialogMessage)!!.text.toString())
        } finally {
            AppConfig.API_BASE_URLS[0] = address
        }
    }

    @Test
    fun noticeDialogShowsItsTextsAndRunsTheChosenAction() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val chosen = mutableListOf<String>()
        CommercialDialog.showWithLink(activity, "标题", "正文内容", "同意", "拒绝", "查看", true,
            { chosen += "positive" }, { chosen += "negative" }, { chosen += "link" })
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("标题", dialog.findViewById<TextView>(R.id.dialogTitle)!!.text.toString())
        assertEquals("正文内容", dialog.findViewById<TextView>(R.id.dialogMessage)!!.text.toString())
        // The link button runs its action and leaves the dialog open, while the negative button
        // runs its action and closes it.
        dialog.findViewById<View>(R.id.dialogTertiaryButton)!!.performClick()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.dialogNegativeButton)!!.performClick()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("link", "negative"), chosen)

        // With empty labels and no second callback, only the positive button remains, and it takes
        // the default label "知道了".
        CommercialDialog.show(activity, "提示", "只有一个按钮", "", "", false, { chosen += "ok" }, null)
        val single = ShadowDialog.getLatestDialog()
        assertEquals(View.GONE, single.findViewById<View>(R.id.dialogNegativeButton)!!.visibility)
        assertEquals(View.GONE, single.findViewById<View>(R.id.dialogTertiaryButton)!!.visibility)
        assertEquals("知道了", single.findViewById<TextView>(R.id.dialogPositiveButton)!!.text.toString())
        single.findViewById<View>(R.id.dialogPositiveButton)!!.performClick()
        assertEquals("ok", chosen.last())
    }
}
