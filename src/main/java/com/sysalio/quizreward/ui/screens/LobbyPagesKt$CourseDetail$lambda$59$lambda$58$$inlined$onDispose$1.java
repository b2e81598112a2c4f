package com.sysalio.quizreward.ui.screens;

import android.widget.VideoView;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableState;

/**
 * Runs when the effect leaves the composition, releasing whatever player the state holds.
 */
public final class LobbyPagesKt$CourseDetail$lambda$59$lambda$58$$inlined$onDispose$1 implements DisposableEffectResult {
    final MutableState<VideoView> playerState;

    public LobbyPagesKt$CourseDetail$lambda$59$lambda$58$$inlined$onDispose$1(MutableState<VideoView> playerState) {
        this.playerState = playerState;
    }

    // Stops the video when the composition leaves.
    @Override
    public void dispose() {
        VideoView player = LobbyPagesKt.CourseDetail$lambda$52(playerState);
        // The player may never have been created, so the state can still hold null.
        if (player != null) {
            player.stopPlayback();
        }
    }
}
