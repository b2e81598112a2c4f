/*
 * Tests ShortVideoActivity under Robolectric, building the player from an intent like the
 * catalogue's, with three episodes and an empty cover, and waiting for the episode line. Before
 * each test the view models and media cache are reset, a video decoder is set up through
 * TestDevice and the app logs in. Every controller built is kept in controllers, so the @After
 * step can pause, stop and destroy any that are still open, while close() takes one down early.
 * The helpers reach the ExoPlayer through VideoTests.player and match its current item by the
 * episode id at the end of its URI.
 */
package com.sysalio.quizreward.video

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import com.sysalio.idiomguide.PrivacyManager
import com.sysalio.idiomguide.SessionManager
import com.sysalio.idiomguide.TestBackend
import com.sysalio.idiomguide.TestDevice
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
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
@Config(qualifiers = "w411dp-h891dp")
class ShortVideoActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val controllers = mutableListOf<ActivityController<out ComponentActivity>>()

    @Before
    fun signedIn() {
        TestBackend.server
        VideoTests.freshViewModels()
        VideoTests.freshMediaCache()
        TestDevice.videoDecoder()
        TestBackend.login(app)
    }

    @After
    fun closed() {
        controllers.forEach { it.pause().stop().destroy() }
    }

    /**
     * The per-user store where the player keeps last episodes and positions.
     */
    private fun progress(): android.content.SharedPreferences =
        app.getSharedPreferences("shortvideo_${SessionManager(app).userId}", Context.MODE_PRIVATE)

    /** The player as the catalogue opens it, shown once the given episode line is up. */
    private fun open(series: String, episodeLine: String): ShortVideoActivity {
        val intent = Intent(app, ShortVideoActivity::class.java)
            .putExtra("series", series)
            .putExtra("cover", "")
            .putExtra("episode_count", 3)
        val controller = Robolectric.buildActivity(ShortVideoActivity::class.java, intent).setup()
        // Registered before the wait, so @After can close it even if the wait fails.
        controllers += controller
        waitShown(episodeLine)
        return controller.get()
    }

    private fun close(activity: ComponentActivity) {
        // Matched by identity and removed from the list before teardown, so @After won't destroy
        // it a second time.
        controllers.first { it.get() === activity }.also { controllers.remove(it) }.pause().stop().destroy()
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitShown(text: String) = TestBackend.waitFor { shown(text) }

    /** Waits with compose kept running: its effects move the player. */
    private fun settle(done: () -> Boolean) = TestBackend.waitFor {
        // Lets composition run its effects before each check of the condition.
        compose.waitForIdle()
        done()
    }

    private fun waitPlayer(activity: ComponentActivity, episodeId: Int): ExoPlayer {
        var found: ExoPlayer? = null
        settle {
            // A player is accepted only when its current URI ends in /<id>.mp4, such as /202.mp4;
            // until then found stays null and the wait repeats.
            found = VideoTests.player(activity)?.takeIf { it.currentMediaItem?.localConfiguration?.uri.toString().endsWith("/$episodeId.mp4") }
            found != null
        }
        return found!!
    }

    /**
     * Reads the activity's ShortVideoState from its own ViewModelStore.
     */
    private fun state(activity: ComponentActivity) = ViewModelProvider(activity)[ShortVideoState::class.java]

    @Test
    fun opensTheSeriesAtTheStoredEpisodeSwipesAndPicksAnEpisode() {
        // With episode 202 stored as the last one and 5 s saved, the player should open on episode
        // 2 at that position.
        progress().edit().putInt("last_episode_重生之我是女将军", 202).putInt("position_202", 5_000).commit()
        val activity = open("重生之我是女将军", "第2集（共3集）  选集  ›")
        val player = waitPlayer(activity, 202)
        // The range allows up to a second of playback after the seek.
        assertTrue(player.currentPosition in 5_000..6_000)
        // Playback creates the on-disk media cache directory.
        settle { File(activity.cacheDir, "shortvideo-media-v1").isDirectory }

        // An upward swipe on the scrollable feed turns to the next episode.
        compose.onNode(hasScrollAction()).performTouchInput { swipeUp() }
        waitShown("第3集（共3集）  选集  ›")
        waitPlayer(activity, 203)

        compose.onNodeWithText("第3集（共3集）  选集  ›").performClick()
        // Clicking the episode line opens the episode picker.
        waitShown("已上架 3 集")
        compose.onNodeWithText("第1集").performClick()
        waitShown("第1集（共3集）  选集  ›")
        waitPlayer(activity, 201)
    }

    @Test
    fun likesOnceFavouritesAndShares() {
        val activity = open("重生之我是女将军", "第1集（共3集）  选集  ›")
        // The like count goes from 30 to 31 and back when the like is withdrawn.
        waitShown("30")
        compose.onNodeWithContentDescription("点赞").performClick()
        waitShown("31")
        compose.onNodeWithContentDescription("取消点赞").performClick()
        waitShown("30")

        compose.onNodeWithText("追剧").performClick()
        waitShown("已追")

        compose.onNodeWithText("分享").performClick()
        // Sharing starts a chooser that wraps the send intent in EXTRA_INTENT; the typed
        // getParcelableExtra is deprecated, hence the suppression.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text names the drama and the first episode's title.
        assertTrue(text, text.startsWith("我在福聚里看《重生之我是女将军》第1集：沙场重生"))

        // The catalogue reads the favourite the player stored.
        close(activity)
        // The new host is added to controllers, so @After closes it.
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controllers += it }.get()
        host.setContent { ShortDramaCatalog() }
        waitShown("神医归来")
        compose.onNodeWithText("我的收藏").performClick()
        TestBackend.waitFor { shown("重生之我是女将军") && !shown("神医归来") }
    }

    @Test
    fun speedIsKeptMuteSilencesAndReplayStartsOver() {
        // 3 s saved for episode 101, so the first player should start between 3 and 4 s.
        progress().edit().putInt("position_101", 3_000).commit()
        val activity = open("霸道总裁的契约新娘", "第1集（共3集）  选集  ›")
        val first = waitPlayer(activity, 101)
        assertTrue(first.currentPosition in 3_000..4_000)

        compose.onNodeWithText("1.0×").performClick()
        compose.onNodeWithText("1.5×").performClick()
        settle { VideoTests.player(activity)?.playbackParameters?.speed == 1.5f }

        compose.onNodeWithText("⋯").performClick()
        compose.onNodeWithText("静音").performClick()
        settle { VideoTests.player(activity)?.volume == 0f }

        compose.onNodeWithText("⋯").performClick()
        compose.onNodeWithText("从头播放").performClick()
        var again: ExoPlayer? = null
        // 从头播放 replaces the player, so the wait looks for a different instance and then expects it
        // near the start.
        settle { VideoTests.player(activity).also { again = it } != null && again !== first }
        assertNotSame(first, again)
        assertTrue(again!!.currentPosition < 1_000)

        close(activity)
        // Reopened after close(), the speed label still reads 1.5×, so the choice outlives the
        // activity.
        open("霸道总裁的契约新娘", "第1集（共3集）  选集  ›")
        waitShown("1.5×")
    }

    @Test
    fun longPressMutesAndSlowDragsSetVolumeOnTheRightAndBrightnessOnTheLeft() {
        val activity = open("霸道总裁的契约新娘", "第1集（共3集）  选集  ›")
        val player = waitPlayer(activity, 101)
        val video = compose.onNode(hasScrollAction())
        video.performTouchInput { longClick(center) }
        // A long press in the centre mutes the player.
        settle { player.volume == 0f }

        // Slow drags (well under a fling) adjust instead of turning the page; dragging down unmutes.
        video.performTouchInput { swipe(Offset(width * 0.75f, height * 0.3f), Offset(width * 0.75f, height * 0.6f), 1500) }
        settle { player.volume > 0.5f && player.volume < 1f }
        // On the left, an upward drag sets the window's screenBrightness above 0.5 while the
        // episode line stays on episode 1.
        video.performTouchInput { swipe(Offset(width * 0.25f, height * 0.6f), Offset(width * 0.25f, height * 0.3f), 1500) }
        settle { activity.window.attributes.screenBrightness > 0.5f }
        assertTrue(shown("第1集（共3集）  选集  ›"))
        compose.onNodeWithText("⋯").performClick()
        // The menu's 静音 entry is expected once the sound is back on.
        waitShown("静音")
    }

    @Test
    fun episodesPlayAdvanceByThemselvesAndTheFeedAdComesAfterTheConfiguredCompletions() {
        PrivacyManager.acceptPrivacy(app)
        val activity = open("逆袭人生", "第1集（共3集）  选集  ›")
        // Episode ids come from the state's items, not fixed numbers.
        val first = waitPlayer(activity, state(activity).items[0].id)
        settle { first.isPlaying && first.currentPosition > 1_000 && shown("00:10") }
        // The seek bar is enabled: it takes the player near the end, and the ending turns the page.
        val seek = compose.onNodeWithContentDescription("播放进度").fetchSemanticsNode().config[SemanticsActions.SetProgress]
        assertTrue(seek.action!!(0.9f))
        waitShown("第2集（共3集）  选集  ›")
        // ad_interval is 2 distinct episodes: the second ending brings the ad, skipping it goes on.
        val second = waitPlayer(activity, state(activity).items[1].id)
        settle { second.isPlaying }
        // Seeks the second player to 9 s, so that it ends soon after.
        second.seekTo(9_000)
        // Waits until the skip button is shown and the loading text has gone.
        TestBackend.waitFor { shown("跳过广告，继续观看") && !shown("正在加载…") }
        compose.onNodeWithText("跳过广告，继续观看").performClick()
        waitShown("第3集（共3集）  选集  ›")
        // Skipping closes the ad, so its button is no longer shown on episode 3.
        assertTrue(!shown("跳过广告，继续观看"))
    }
}
