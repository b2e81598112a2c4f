package com.sysalio.quizreward.ui.screens;

import androidx.compose.runtime.Composer;

import com.sysalio.quizreward.data.QuizAppState;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Holds everything needed to call the target again: the screen state, nine callbacks and the
 * changed mask. All of them are passed through unchanged.
 */
public final class SettingsScreenRestart implements Function2 {
    public final QuizAppState state;
    public final Function0 onBack;
    public final Function0 onProfile;
    public final Function0 onCheckUpdate;
    public final Function0 onAgreement;
    public final Function0 onPrivacy;
    public final Function0 onChildrenPrivacy;
    public final Function0 onRules;
    public final Function0 onLogout;
    public final Function0 onDelete;
    public final int changed;

    public SettingsScreenRestart(QuizAppState state, Function0 onBack, Function0 onProfile,
            Function0 onCheckUpdate, Function0 onAgreement, Function0 onPrivacy, Function0 onChildrenPrivacy,
            Function0 onRules, Function0 onLogout, Function0 onDelete, int changed) {
        this.state = state;
        this.onBack = onBack;
        this.onProfile = onProfile;
        this.onCheckUpdate = onCheckUpdate;
        this.onAgreement = onAgreement;
        this.onPrivacy = onPrivacy;
        this.onChildrenPrivacy = onChildrenPrivacy;
        this.onRules = onRules;
        this.onLogout = onLogout;
        this.onDelete = onDelete;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        // The composer and flags arrive untyped. The casts throw ClassCastException unless they
        // are a Composer and an Integer.
        return AccountScreensKt.settingsScreenAgain(state, onBack, onProfile, onCheckUpdate, onAgreement, onPrivacy,
                onChildrenPrivacy, onRules, onLogout, onDelete, changed, (Composer) composer, (Integer) flags);
    }
}
