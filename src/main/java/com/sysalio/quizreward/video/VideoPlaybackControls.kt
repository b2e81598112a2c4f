package com.sysalio.quizreward.video

/**
 * Carries playback state plus callbacks for toggling, seeking to a fraction, and ending a seek.
 */
data class VideoPlaybackControls(
    val position: Int,
    val duration: Int,
    val playing: Boolean,
    val enabled: Boolean,
    val fraction: Float,
    val toggle: () -> Unit,
    val seek: (Float) -> Unit,
    val finishSeek: () -> Unit,
)
