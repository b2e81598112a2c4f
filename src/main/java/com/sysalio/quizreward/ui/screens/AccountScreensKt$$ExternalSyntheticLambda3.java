package com.sysalio.quizreward.ui.screens;

import androidx.compose.runtime.Composer;

import com.sysalio.quizreward.data.QuizAppState;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Holds everything needed to call the target again: the screen state, nine callbacks and the
 * changed mask. All of them are passed through unchanged.
 */
public final class AccountScreensKt$$ExternalSyntheticLambda3 implements Function2 {
    public final QuizAppState state;
    public final Function0 action1;
    public final Function0 action2;
    public final Function0 action3;
    public final Function0 action4;
    public final Function0 action5;
    public final Function0 action6;
    public final Function0 action7;
    public final Function0 action8;
    public final Function0 action9;
    public final int changed;

    public AccountScreensKt$$ExternalSyntheticLambda3(QuizAppState state, Function0 action1, Function0 action2,
            Function0 action3, Function0 action4, Function0 action5, Function0 action6, Function0 action7,
            Function0 action8, Function0 action9, int changed) {
        this.state = state;
        this.action1 = action1;
        this.action2 = action2;
        this.action3 = action3;
        this.action4 = action4;
        this.action5 = action5;
        this.action6 = action6;
        this.action7 = action7;
        this.action8 = action8;
        this.action9 = action9;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object composer, Object flags) {
        // The composer and flags arrive untyped. The casts throw ClassCastException unless they
        // are a Composer and an Integer.
        return AccountScreensKt.$r8$lambda$FuqXkkNuY6aXBU1tb28TYyfWekw(state, action1, action2, action3, action4,
                action5, action6, action7, action8, action9, changed, (Composer) composer, (Integer) flags);
    }
}
