package com.sysalio.quizreward.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.sysalio.idiomguide.TestBackend
import com.sysalio.quizreward.data.QuizApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LobbyPagesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Before
    fun signIn() {
        TestBackend.server
        TestBackend.login(activity)
    }

    /**
     * A non-asserting lookup, so it can be polled inside waitFor.
     */
    private fun shows(text: String): Boolean =
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun classroomListsCoursesAndTheDetailRecordsTheStudy() {
        val api = QuizApiClient(activity)
        // The course is read before the screen opens, so its learner count can be compared after
        // the visit.
        val before = runBlocking { api.classroom() }.courses.first { it.title == "画龙点睛" }
        assertEquals("web", before.kind)
        activity.setContent { ClassroomScreen(groupUrl = "", onHome = {}) }
        TestBackend.waitFor { shows("画龙点睛") && shows("成语接龙入门") }

        compose.onNodeWithText("画龙点睛").performClick()
        // Opening the detail records a study, so the count shown goes up by one.
        TestBackend.waitFor { shows("${before.learners + 1}人已学") }
        compose.waitForIdle()
        compose.onNodeWithText(before.content).assertExists()
        // The server's count has gone up by one as well, not only the number on screen.
        val after = runBlocking { api.classroom() }.courses.first { it.id == before.id }
        assertEquals(before.learners + 1, after.learners)

        // System Back does what the detail's back arrow does: back to the course list
        activity.onBackPressedDispatcher.onBackPressed()
        // Back is handled by the screen, leaving the activity open.
        assertFalse(activity.isFinishing)
        TestBackend.waitFor { shows("成语接龙入门") }
    }

    @Test
    fun leaderRefusesAnEmptyFieldThenAppliesAndShowsPending() {
        activity.setContent { LeaderScreen(onBack = {}) }
        TestBackend.waitFor { shows("团长可获得直属成员广告收益分成，团队满10人即可申请。") }

        // With both fields empty, submitting shows a message instead of sending.
        compose.onNodeWithText("提交申请").performClick()
        compose.onNodeWithText("请填写姓名和手机号").assertExists()

        // The two text fields are filled in order: name first, then phone number.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("张小明")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("13912345678")
        compose.onNodeWithText("提交申请").performClick()
        TestBackend.waitFor { shows("申请状态：审核中") }
        compose.waitForIdle()
        // The form is cleared after a successful submission.
        assertEquals(false, shows("张小明"))
        // The server holds the application with status pending.
        assertEquals("pending", runBlocking { QuizApiClient(activity).leaderInfo() }.application?.status)
    }
}
