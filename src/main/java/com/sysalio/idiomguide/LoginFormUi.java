/*
 * Static helpers shared by the login screens: a callback after each text edit, focusing a field
 * with the soft keyboard, hiding the keyboard, and an inline error that hides itself. The error
 * helpers keep the pending auto-hide `Runnable` in the target view's tag, so `showError` and
 * `clearError` must be the only users of that tag.
 */
package com.sysalio.idiomguide;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

final class LoginFormUi {
    private LoginFormUi() {
    }

    static void onTextEdited(EditText input, Runnable action) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The callback runs after every change, including changes made by `setText`, not
                // only typing.
                action.run();
            }
        });
    }

    static void focusInput(EditText input) {
        input.requestFocus();
        // Showing the keyboard is deferred to the view's message queue. The check skips it if the
        // field is hidden or has lost focus by then.
        input.post(() -> {
            if (!input.isShown() || !input.hasFocus()) {
                return;
            }
            InputMethodManager manager = input.getContext().getSystemService(InputMethodManager.class);
            if (manager != null) {
                manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    static void hideKeyboard(View view) {
        InputMethodManager manager = view.getContext().getSystemService(InputMethodManager.class);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    static void showError(TextView target, String message) {
        // Clearing first cancels any earlier timer, so a new error always stays the full 3.5
        // seconds.
        clearError(target);
        target.setText("ⓘ  " + message);
        target.setVisibility(View.VISIBLE);
        Runnable clear = () -> clearError(target);
        target.setTag(clear);
        target.postDelayed(clear, 3500L);
    }

    static void clearError(TextView target) {
        // The tag is cast to `Runnable`. Another value stored in this view's tag would fail here.
        Runnable previous = (Runnable) target.getTag();
        if (previous != null) {
            target.removeCallbacks(previous);
        }
        target.setTag(null);
        target.setVisibility(View.GONE);
    }
}
