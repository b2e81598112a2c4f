package com.sysalio.quizreward

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.sysalio.idiomguide.ApiClient
import com.sysalio.idiomguide.LoginActivity
import com.sysalio.idiomguide.PrivacyManager
import androidx.compose.ui.test.assertCountEquals
import com.sysalio.idiomguide.SessionManager
import com.sysalio.idiomguide.TestBackend
import com.sysalio.quizreward.ads.GroMoreSplashActivity
import java.io.File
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun backend() {
        TestBackend.server
    }

    private fun launch(): Intent {
        // setup() takes the splash through create, start and resume, so its routing runs without
        // any further calls.
        val splash = Robolectric.buildActivity(GroMoreSplashActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        var next: Intent? = null
        // The predicate stores the started intent as it tests it, so next already holds that
        // intent once the wait ends.
        TestBackend.waitFor { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        // The splash must close itself after handing over; otherwise Back would return to it.
        assertTrue(splash.isFinishing)
        return next!!
    }

    /**
     * Returns the controller paired with the login result, so tests can both drive the activity
     * and check that account on the server.
     */
    private fun signedInMain() = run {
        PrivacyManager.acceptPrivacy(app)
        val login = TestBackend.login(app)
        Robolectric.buildActivity(MainActivity::class.java).setup().also {
            // a new account is first offered its newcomer packet; the daily prompt waits behind it
            waitForText("稍后领取")
            compose.onNodeWithText("稍后领取").performClick()
            waitForText("稍后再说")
        } to login
    }

    /**
     * fetchSemanticsNodes does not assert, so the check can be polled while the app is still
     * loading, instead of failing on the first miss.
     */
    private fun waitForText(text: String) =
        TestBackend.waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Gives null when no dialog has been shown or it has no title view, which is what lets a test
     * assert that no dialog appeared.
     */
    private fun dialogTitle() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.dialogTitle)?.text?.toString()

    private fun assertBackAtLogin(activity: MainActivity) {
        // Takes the next started activity, so each call checks the intent that follows the most
        // recent logout.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("force_login", false))
        assertFalse(SessionManager(app).hasSession())
    }

    @Test
    fun launcherLeadsToLoginWithoutSessionAndToMainWithOne() {
        // With no stored session the splash leads to the login screen.
        assertEquals(LoginActivity::class.java.name, launch().component!!.className)

        PrivacyManager.acceptPrivacy(app)
        TestBackend.login(app)
        val main = launch()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // MainActivity is told the splash was already shown, in an extra set by the splash.
        assertTrue(main.getBooleanExtra("startup_splash_shown", false))
        // the stand-in's splash settings are kept for the next launch
        val cache = app.getSharedPreferences("startup_splash_cache", Context.MODE_PRIVATE)
        // Polled rather than read once, since the settings may still be saved after the splash has
        // already started MainActivity.
        TestBackend.waitFor { cache.getString("version", "") == "2024-06-01 10:00:00" }
        assertEquals(1200L, cache.getLong("duration_ms", 0))
        assertTrue(File(app.filesDir, "startup_splash_cache.img").length() > 0)
    }

    @Test
    fun mainOffersANewerVersionAtStartAndNothingWhenCurrent() {
        PrivacyManager.acceptPrivacy(app)
        TestBackend.login(app)
        fun startOffersUpdate(): Boolean {
            // Clearing the shadow's list means only dialogs from this start are counted.
            ShadowDialog.reset()
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // ApiClient answers in order: once this check is answered, MainActivity's has been too
            TestBackend.call<ApiClient.AppUpdate> { ApiClient.checkAppUpdate(74, it) }
            // The update dialog is told apart from other dialogs by its updateVersion view.
            return ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.updateVersion) != null }
        }
        // A server version code above 74 must bring up the dialog; setting it back to 74 must not.
        TestBackend.server.setLatestVersion(75, "1.28.0", "修复若干问题")
        assertTrue(startOffersUpdate())
        TestBackend.server.setLatestVersion(74, "1.27.26", "")
        assertFalse(startOffersUpdate())
    }

    @Test
    fun mainScreenTabsBackDailyPromptAndStatus() {
        // The login result is ignored here; only the activity is driven.
        val (controller, _) = signedInMain()
        val activity = controller.get()
        // the daily sign-in prompt for a user who has not signed in today; signing in shows the result
        compose.onNodeWithText("立即签到").performClick()
        waitForText("签到成功")
        compose.onNodeWithText("知道了").performClick()
        compose.waitForIdle()

        // The tab is found by its content description; tapping it only shows a toast, which is
        // compared with the expected text.
        compose.onNodeWithContentDescription("\u6e38\u620f").performClick()
        assertEquals("\u6e38\u620f\u656c\u8bf7\u671f\u5f85", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithContentDescription("\u6211\u7684").performClick()
        compose.onNodeWithText("设置中心").performScrollTo().performClick()
        compose.onNodeWithText("我的设置").assertExists()
        // The first Back leaves the settings page for the tab that opened it.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("设置中心").assertExists()
        activity.onBackPressedDispatcher.onBackPressed()
        // After the second Back, that text is absent even in the unmerged tree and no dialog is
        // up; only the third Back asks whether to exit.
        compose.onNodeWithText("拆开积分", useUnmergedTree = true).assertDoesNotExist()
        assertNull(dialogTitle())
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("\u9000\u51fa\u5e94\u7528\uff1f", dialogTitle())

        // the prompt is offered once a day
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A second MainActivity started on the same day must not offer the sign-in prompt again.
        compose.waitForIdle()
        compose.onAllNodesWithText("稍后再说").assertCountEquals(0)
        again.close()
    }

    @Test
    fun logoutFromSettingsAndRulesAndAccountDeletion() {
        val (controller, login) = signedInMain()
        val activity = controller.get()
        // Each signedInMain() call leaves the daily prompt showing, so it is dismissed before the
        // tabs are reached.
        compose.onNodeWithText("稍后再说").performClick()
        compose.onNodeWithContentDescription("\u6211\u7684").performClick()
        compose.onNodeWithText("设置中心").performScrollTo().performClick()
        compose.onNodeWithText("退出账号").performScrollTo().performClick()
        assertEquals("\u9000\u51fa\u5f53\u524d\u8d26\u53f7", dialogTitle())
        // Confirming logout sends the activity to login with force_login set and clears the stored
        // session.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogPositiveButton)!!.performClick()
        assertBackAtLogin(activity)
        controller.close()

        // the rules page (opened from settings) logs out the same way, with its own dialog
        val (rules, _) = signedInMain()
        compose.onNodeWithText("稍后再说").performClick()
        compose.onNodeWithContentDescription("\u6211\u7684").performClick()
        compose.onNodeWithText("设置中心").performScrollTo().performClick()
        compose.onNodeWithText("帮助与规则").performScrollTo().performClick()
        // The rules page scrolls, so its container is scrolled until the logout entry exists; it
        // is only clicked after that.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("退出登录"))
        compose.onNodeWithText("退出登录").performClick()
        assertEquals("\u9000\u51fa\u5f53\u524d\u8d26\u53f7", dialogTitle())
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogPositiveButton)!!.performClick()
        assertBackAtLogin(rules.get())
        rules.close()

        val (next, second) = signedInMain()
        val main = next.get()
        compose.onNodeWithText("稍后再说").performClick()
        compose.onNodeWithContentDescription("\u6211\u7684").performClick()
        compose.onNodeWithText("设置中心").performScrollTo().performClick()
        compose.onNodeWithText("注销账号").performScrollTo().performClick()
        // Deletion asks twice: a first dialog, then a final confirmation with its own title.
        assertEquals("注销账号", dialogTitle())
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogPositiveButton)!!.performClick()
        assertEquals("最终确认", dialogTitle())
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogPositiveButton)!!.performClick()
        // The result dialog appears only once the deletion request has been answered, so it is
        // polled for.
        TestBackend.waitFor { dialogTitle() == "账号已注销" }
        // The server has removed the account that was signed in.
        assertNull(TestBackend.server.users.byId(second.userId.toInt()))
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogPositiveButton)!!.performClick()
        assertBackAtLogin(main)
        // The account from the first login still exists, so deletion removed only the signed-in
        // account.
        assertTrue(TestBackend.server.users.byId(login.userId.toInt()) != null)
    }
}
