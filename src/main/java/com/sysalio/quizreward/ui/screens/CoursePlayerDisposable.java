/*
 * Cleanup handle for a Compose disposable effect. dispose reads the VideoView from the shared
 * state and stops its playback, doing nothing when the state holds null.
 */
package com.sysalio.quizreward.ui.screens;

import android.widget.VideoView;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableState;

public final class CoursePlayerDisposable implements DisposableEffectResult {
    final MutableState<VideoView> playerState;

    public CoursePlayerDisposable(MutableState<VideoView> playerState) {
        this.playerState = playerState;
    }

    // Stops the video when the composition leaves.
    @Override
    public void dispose() {
        // The state is read at dispose time, so the player stored last is the one stopped.
        VideoView player = LobbyPagesKt.courseDetailPlayer(playerState);
        if (player != null) {
            player.stopPlayback();
        }
    }
}
