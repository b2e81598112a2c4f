/*
 * Tests the short-drama catalogue composable and its hand-off to ShortVideoActivity under
 * Robolectric, with a signed-in session on the TestBackend server. Each test starts from fresh
 * view models and its own ComponentActivity, and finds dramas by title text. Sort order is checked
 * by comparing the horizontal bounds of nodes. Playback progress is read from the per-user
 * SharedPreferences file named "shortvideo_" plus the user id. The @After step pauses, stops and
 * destroys the host activity.
 */
package com.sysalio.quizreward.video

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.sysalio.idiomguide.PrivacyManager
import com.sysalio.idiomguide.SessionManager
import com.sysalio.idiomguide.TestBackend
import com.sysalio.idiomguide.TestDevice
import com.sysalio.quizreward.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ShortDramaCatalogTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var controller: ActivityController<ComponentActivity>
    private lateinit var activity: ComponentActivity

    @Before
    fun signedIn() {
        TestBackend.server
        VideoTests.freshViewModels()
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = controller.get()
        TestBackend.login(activity)
    }

    @After
    fun closed() {
        controller.pause().stop().destroy()
    }

    private fun showCatalog() {
        activity.setContent { ShortDramaCatalog() }
        // 神医归来 is on the first page, so its appearance marks the catalogue as loaded.
        waitShown("神医归来")
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitShown(text: String) = TestBackend.waitFor { shown(text) }

    /**
     * The left edge in root coordinates; a smaller value means the item sits further left.
     */
    private fun left(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left

    /**
     * onNode requires exactly one editable node, so this fails if the screen shows no search field
     * or several.
     */
    private fun search(keyword: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(keyword)
        compose.onNodeWithText("搜索").performClick()
    }

    /**
     * The same file name the player-side test reads, keyed by the current session's userId.
     */
    private fun playback(context: Context) =
        context.getSharedPreferences("shortvideo_${SessionManager(context).userId}", Context.MODE_PRIVATE)

    @Test
    fun browsesPagesSearchesFiltersAndSorts() {
        showCatalog()
        // 逆袭人生 is only on the second page, and after it loads the end marker is displayed.
        assertTrue(!shown("逆袭人生"))
        compose.onNodeWithText("加载更多").performClick()
        waitShown("逆袭人生")
        compose.onNodeWithText("已经到底啦").assertIsDisplayed()

        search("神医")
        TestBackend.waitFor { shown("神医归来") && !shown("逆袭人生") && !shown("闪婚后我成了首富") }
        search("没有这部剧")
        waitShown("没有找到相关短剧，换个关键词试试")

        // An empty keyword brings the full list back.
        search("")
        waitShown("神医归来")
        compose.onNodeWithText("古装").performClick()
        TestBackend.waitFor { shown("重生之我是女将军") && !shown("神医归来") }
        // The default order puts 重生之我是女将军 left of 穿越大唐当县令; sorting by title reverses them, and the
        // 已完结 filter then drops the former.
        assertTrue(left("重生之我是女将军") < left("穿越大唐当县令"))
        compose.onNodeWithText("按剧名").performClick()
        TestBackend.waitFor { shown("穿越大唐当县令") && left("穿越大唐当县令") < left("重生之我是女将军") }
        compose.onNodeWithText("已完结").performClick()
        TestBackend.waitFor { shown("穿越大唐当县令") && !shown("重生之我是女将军") }
    }

    @Test
    fun favouritesOpeningAndHistory() {
        showCatalog()
        compose.onNodeWithContentDescription("收藏神医归来").performClick()
        compose.onNodeWithText("我的收藏").performClick()
        TestBackend.waitFor { shown("神医归来") && !shown("闪婚后我成了首富") }

        compose.onNodeWithText("精选短剧").performClick()
        waitShown("闪婚后我成了首富")
        compose.onNodeWithText("闪婚后我成了首富").performClick()
        // Opening a drama starts ShortVideoActivity with series, episode-count and cover-URL
        // extras.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ShortVideoActivity::class.java.name, opened.component!!.className)
        assertEquals("闪婚后我成了首富", opened.getStringExtra("series"))
        assertEquals(3, opened.getIntExtra("episode_count", 0))
        assertTrue(opened.getStringExtra("cover")!!.endsWith("/shortvideo/cover/5.png"))

        compose.onNodeWithText("观看历史").performClick()
        // The history holds the opened drama but not the favourited one that was never opened.
        TestBackend.waitFor { shown("闪婚后我成了首富") && !shown("神医归来") }
    }

    @Test
    fun anEpisodeLeftMidwayIsOfferedOnReturnAndResumesThere() {
        PrivacyManager.acceptPrivacy(activity)
        TestDevice.videoDecoder()
        // A full MainActivity is built; the two prompts shown at start are dismissed before the
        // drama tab is opened by its content description.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitShown("稍后领取")
        compose.onNodeWithText("稍后领取").performClick()
        waitShown("稍后再说")
        compose.onNodeWithText("稍后再说").performClick()
        compose.onNodeWithContentDescription("\u77ed\u5267").performClick()
        waitShown("神医归来")
        // No resume entry exists before anything has been watched.
        assertTrue(!shown("继续观看"))

        // The player plays episode 1 and is left a few seconds in.
        compose.onNodeWithText("神医归来").performClick()
        // Robolectric doesn't launch started activities, so the player is built from the intent
        // MainActivity started, after MainActivity has been paused and stopped.
        main.pause().stop()
        val player = Robolectric.buildActivity(ShortVideoActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        // Advances one frame per poll until playback passes 3 s.
        TestBackend.waitFor { compose.mainClock.advanceTimeByFrame(); (VideoTests.player(player.get())?.currentPosition ?: 0) > 3_000 }
        player.pause().stop().destroy()
        // Read after the player is destroyed; position_301 is the key checked for episode 1 of
        // this drama.
        val saved = playback(activity).getInt("position_301", 0)
        assertTrue("$saved", saved in 3_000..9_000)

        main.restart().resume()
        compose.waitForIdle()
        // The seconds are built from saved: 4,500 ms gives 00:04. A single digit is enough because
        // saved lies between 3,000 and 9,000.
        val label = "第1集 · 看到 00:0${saved / 1_000}"
        assertTrue(label, shown(label))
        compose.onNodeWithText("续播  ›").performClick()
        val again = Robolectric.buildActivity(ShortVideoActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        TestBackend.waitFor { compose.mainClock.advanceTimeByFrame(); VideoTests.player(again.get())?.isPlaying == true }
        // The resumed player starts at or after the saved position.
        assertTrue(VideoTests.player(again.get())!!.currentPosition >= saved)
        again.pause().stop().destroy()
        main.pause().stop().destroy()
    }

    @Test
    fun aFailedPageIsAskedAgainByRetry() {
        // Clearing the session makes the first page request fail; logging in again before 重试 lets
        // the retry succeed.
        SessionManager(activity).clear()
        activity.setContent { ShortDramaCatalog() }
        waitShown("短剧加载失败，请检查网络或稍后重试")
        TestBackend.login(activity)
        compose.onNodeWithText("重试").performClick()
        waitShown("神医归来")
    }

    @Test
    fun posterIsKeptOnDiskUntilTheCacheIsCleared() {
        // The cover URL points at the TestBackend server's port on localhost.
        val cover = "http://127.0.0.1:${TestBackend.server.port()}/shortvideo/cover/1.png"
        activity.setContent { DramaPoster(ShortDrama("霸道总裁的契约新娘", cover, 3)) }
        val folder = File(activity.cacheDir, "drama-posters")
        // Waits until at least one file is cached and the title text is no longer shown.
        TestBackend.waitFor { folder.listFiles().orEmpty().isNotEmpty() && !shown("霸道总裁的契约新娘") }
        // Clearing the poster cache empties the folder.
        clearPosterCache(activity)
        assertEquals(0, folder.listFiles().orEmpty().size)
    }
}
