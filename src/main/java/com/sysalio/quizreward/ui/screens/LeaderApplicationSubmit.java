/*
 * Runs one leader-application request as a resumable coroutine body over Compose state holders
 * shared with the screen. invokeSuspend reads the name, phone and key, then calls applyForLeader.
 * On a later resume it takes the returned LeaderApplication. Success stores the application into
 * the page data and clears the form. An ordinary exception writes a notice and leaves the inputs
 * as typed, while cancellation propagates. The sending flag is set to false whenever the run ends,
 * but not when it suspends.
 */
package com.sysalio.quizreward.ui.screens;

import androidx.compose.runtime.MutableState;

import com.sysalio.quizreward.data.LeaderApplication;
import com.sysalio.quizreward.data.LeaderPageData;
import com.sysalio.quizreward.data.QuizApiClient;

import java.util.UUID;
import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;

// Submits the leader application and resets the form once it is accepted.
final class LeaderApplicationSubmit extends SuspendLambda
        implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    /**
     * Resume point: 0 before the request, 1 once applyForLeader has been called.
     */
    int label;
    final QuizApiClient api;
    final MutableState<String> nameState;
    final MutableState<String> phoneState;
    /**
     * keyState is replaced only after success, so a retry after a failure sends the same key.
     */
    final MutableState<String> keyState;
    final MutableState<LeaderPageData> infoState;
    final MutableState<String> noticeState;
    final MutableState<Boolean> sendingState;

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        boolean resumed;
        switch (label) {
            case 0:
                ResultKt.throwOnFailure(result);
                resumed = false;
                break;
            case 1:
                resumed = true;
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        try {
            try {
                Object outcome;
                if (resumed) {
                    ResultKt.throwOnFailure(result);
                    // On resume the result is the request's return value, which is cast below.
                    outcome = result;
                } else {
                    // Only the name is trimmed; the phone and key are sent exactly as held.
                    String name = StringsKt.trim(LobbyPagesKt.leaderScreenName(nameState)).toString();
                    String phone = LobbyPagesKt.leaderScreenPhone(phoneState);
                    String key = LobbyPagesKt.leaderScreenKey(keyState);
                    label = 1;
                    // label is set first so that a resume after suspension enters case 1.
                    outcome = api.applyForLeader(name, phone, key, this);
                    if (outcome == suspended) {
                        return suspended;
                    }
                }
                LeaderApplication application = (LeaderApplication) outcome;
                // Mask 30 is binary 11110, so the last four copy parameters keep their current
                // values. Only the first parameter is replaced by the application.
                LobbyPagesKt.leaderScreenInfo(infoState,
                        LeaderPageData.copy$default(LobbyPagesKt.leaderScreenInfo(infoState),
                                application, null, null, null, null, 30, null));
                // Form inputs and any earlier notice are cleared only after a successful result.
                LobbyPagesKt.leaderScreenName(nameState, "");
                LobbyPagesKt.leaderScreenPhone(phoneState, "");
                LobbyPagesKt.leaderScreenNotice(noticeState, "");
                // A fresh key for the next submission.
                LobbyPagesKt.leaderScreenKey(keyState, UUID.randomUUID().toString());
            } catch (CancellationException e) {
                throw e;
            } catch (Exception e) {
                // Any ordinary exception, including a failed request or a failed cast, only sets
                // the notice, and the inputs stay as typed.
                LobbyPagesKt.leaderScreenNotice(noticeState,
                        "\u672a\u80fd\u786e\u8ba4\u63d0\u4ea4\u7ed3\u679c\uff0c\u8bf7\u91cd\u8bd5\u6216\u8fd4\u56de\u540e\u67e5\u770b\u3002");
            }
        } catch (Throwable e) {
            // Cancellation and other escaping errors still clear the sending flag before
            // propagating.
            LobbyPagesKt.leaderScreenSending(sendingState, false);
            throw sneakyThrow(e);
        }
        LobbyPagesKt.leaderScreenSending(sendingState, false);
        return Unit.INSTANCE;
    }

    LeaderApplicationSubmit(QuizApiClient api, MutableState<String> nameState,
            MutableState<String> phoneState, MutableState<String> keyState, MutableState<LeaderPageData> infoState,
            MutableState<String> noticeState, MutableState<Boolean> sendingState,
            Continuation<? super LeaderApplicationSubmit> continuation) {
        super(2, (Continuation) continuation);
        this.api = api;
        this.nameState = nameState;
        this.phoneState = phoneState;
        this.keyState = keyState;
        this.infoState = infoState;
        this.noticeState = noticeState;
        this.sendingState = sendingState;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
        // Builds a fresh instance at label 0 sharing the same client and state holders.
        return (Continuation) new LeaderApplicationSubmit(api, nameState, phoneState, keyState,
                infoState, noticeState, sendingState, (Continuation) continuation);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        return ((LeaderApplicationSubmit) (Object) create(scope, continuation))
                .invokeSuspend(Unit.INSTANCE);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased unchecked cast lets checked throwables pass without being declared.
        throw (T) thrown;
    }
}
