/*
 * Runs the account cache clear as a resumable coroutine body. invokeSuspend starts
 * clearAccountMediaCache and returns the suspension marker if that call suspends. It is then
 * called again with the outcome. Success and ordinary exceptions each show their own toast, while
 * cancellation propagates. On every exit the shared clearingState is set to false, but not when
 * the body merely suspends.
 */
package com.sysalio.quizreward.ui.screens;

import android.content.Context;
import android.widget.Toast;

import androidx.compose.runtime.MutableState;

import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

// Clears the account media cache and reports the outcome with a toast.
final class AccountCacheClear extends SuspendLambda
        implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    /**
     * Resume point: 0 before the first run, 1 after the clear has been started. Any other value
     * means resume came without invoke.
     */
    int label;
    final Context context;
    final MutableState<Boolean> clearingState;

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
                if (resumed) {
                    // A failed clear arrives here as a failure result, and rethrowing it sends
                    // control to the failure toast.
                    ResultKt.throwOnFailure(result);
                } else {
                    // Set before the call so that a later resume lands in case 1.
                    label = 1;
                    if (AccountScreensKt.clearAccountMediaCache(context, this) == suspended) {
                        return suspended;
                    }
                }
                Toast.makeText(context, "\u6e05\u9664\u7f13\u5b58\u6210\u529f", Toast.LENGTH_SHORT).show();
            } catch (CancellationException e) {
                // Rethrown so a cancelled clear is not reported as a failure.
                throw e;
            } catch (Exception e) {
                Toast.makeText(context, "\u6e05\u7406\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (Throwable e) {
            // Errors escaping the toasts, including cancellation, still reset the flag before
            // propagating.
            AccountScreensKt.setClearing(clearingState, false);
            throw sneakyThrow(e);
        }
        AccountScreensKt.setClearing(clearingState, false);
        return Unit.INSTANCE;
    }

    AccountCacheClear(Context context, MutableState<Boolean> clearingState,
            Continuation<? super AccountCacheClear> continuation) {
        super(2, (Continuation) continuation);
        this.context = context;
        this.clearingState = clearingState;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> continuation) {
        // Each call yields a fresh instance at label 0 sharing the same context and flag.
        return (Continuation) new AccountCacheClear(context, clearingState,
                (Continuation) continuation);
    }

    @Override
    public final Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        return ((AccountCacheClear) (Object) create(scope, continuation))
                .invokeSuspend(Unit.INSTANCE);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so any checked throwable passes through undeclared. The
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
