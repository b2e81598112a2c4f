package com.sysalio.quizreward.video

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

object VideoTests {
    /**
     * The default view-model factory keeps the first test's Application in a static field, so an
     * AndroidViewModel of a later test would read that test's files: dropped before each test.
     */
    fun freshViewModels() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** The media cache object outlives the test's app too, and would stay in an earlier test's folder. */
    fun freshMediaCache() {
        ShortVideoMediaCache::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(ShortVideoMediaCache, null)
    }

    private fun playerView(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playerView(view.getChildAt(it)) }
        else -> null
    }

    /** The player of the episode on screen, if one is set up. */
    fun player(activity: Activity): ExoPlayer? = playerView(activity.window.decorView)?.player as ExoPlayer?
}
