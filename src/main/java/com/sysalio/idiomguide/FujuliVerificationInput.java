/*
 * Shows a row of per-character boxes over an `EditText` that actually holds the typed code. The
 * `EditText`, which must be the first child from inflation, has its text, hint and cursor made
 * transparent. A `LinearLayout` of `TextView` cells is inserted beneath it and mirrors each
 * character. `render` rebuilds or refreshes the cells after every text change, on focus change,
 * and when the digit count changes.
 */
package com.sysalio.idiomguide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysalio.quizreward.R;

public final class FujuliVerificationInput extends FrameLayout {
    private final LinearLayout cells;
    private EditText input;
    private int digitCount = 6;

    public FujuliVerificationInput(Context context, AttributeSet attributes) {
        super(context, attributes);
        cells = new LinearLayout(context);
        cells.setGravity(Gravity.CENTER);
        // The cells are hidden from accessibility, so screen readers see only the real `EditText`.
        cells.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child 0 is read before the cells are added at index 0, because that insertion shifts the
        // `EditText` to index 1.
        input = (EditText) getChildAt(0);
        input.setTextColor(android.graphics.Color.TRANSPARENT);
        input.setHintTextColor(android.graphics.Color.TRANSPARENT);
        input.setCursorVisible(false);
        input.setOnFocusChangeListener((view, focused) -> render());
        // Index 0 draws the cells first, so the transparent `EditText` stays on top and still
        // receives taps and key input.
        addView(cells, 0, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // `render` reads `input`, so it relies on this method having run; `setDigitCount` called
        // earlier would find `input` unset.
        LoginFormUi.onTextEdited(input, this::render);
        render();
    }

    void setDigitCount(int value) {
        // The value is clamped to 4–6. For example, 3 becomes 4 and 8 becomes 6.
        digitCount = Math.max(4, Math.min(6, value));
        render();
    }

    private void render() {
        CharSequence value = input.getText();
        int valueLength = value == null ? 0 : value.length();
        // If more characters are present than `digitCount`, extra cells appear. For example, 7
        // characters with a count of 6 give 7 cells.
        int count = Math.max(digitCount, valueLength);
        // Cells are rebuilt only when the count changes. Otherwise the existing views are reused
        // and only their text and selection change.
        if (cells.getChildCount() != count) {
            cells.removeAllViews();
            for (int index = 0; index < count; index++) {
                TextView cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(18);
                cell.setTextColor(android.graphics.Color.rgb(34, 37, 44));
                cell.setBackgroundResource(R.drawable.fujuli_login_code_cell);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, LayoutParams.MATCH_PARENT, 1f);
                if (index != count - 1) {
                    // Four cells get 20dp gaps and larger counts get 8dp gaps. The last cell has
                    // no end margin.
                    params.setMarginEnd(dp(count == 4 ? 20 : 8));
                }
                cells.addView(cell, params);
            }
        }
        // The highlight sits on the next empty cell. When the code is full it stays on the last
        // cell: length 6 of 6 gives min(6, 5) = 5.
        int focusIndex = Math.min(valueLength, count - 1);
        for (int index = 0; index < count; index++) {
            TextView cell = (TextView) cells.getChildAt(index);
            cell.setText(index < valueLength ? value.subSequence(index, index + 1) : "");
            // A cell shows as selected only while the `EditText` has focus.
            cell.setSelected(input.hasFocus() && index == focusIndex);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
