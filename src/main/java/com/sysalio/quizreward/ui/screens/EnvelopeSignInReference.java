/*
 * Adapts a bound QuizAppState to Function0. Each invoke runs signIn on that receiver and yields
 * Unit.
 */
package com.sysalio.quizreward.ui.screens;

import com.sysalio.quizreward.data.QuizAppState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

// Bound reference to QuizAppState::signIn.
final class EnvelopeSignInReference extends FunctionReferenceImpl implements Function0 {
    @Override
    public Object invoke() {
        invokeTarget();
        return Unit.INSTANCE;
    }

    public final void invokeTarget() {
        ((QuizAppState) receiver).signIn();
    }

    EnvelopeSignInReference(Object state) {
        // A receiver that is not a QuizAppState fails with a cast error only when invoked.
        super(0, state, QuizAppState.class, "signIn", "signIn()V", 0);
    }
}
