package com.sysalio.idiomguide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The white record cards of the promotion lists, and the expandable rules text. */
final class RecordCardUi {
    static final int GREEN = 0xff1f9d55;
    static final int GRAY = 0xff8a909c;
    static final int ORANGE = 0xffe07a1f;
    static final int RED = 0xffe5483b;

    private RecordCardUi() {
    }

    /**
     * Appends a card: title and amount on the first row, the status badge under the amount, then
     * one grey line per non-empty detail line.
     */
    static void add(LinearLayout container, String title, String amount, String status,
                    int statusColor, String... detailLines) {
        Context context = container.getContext();
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(context, 12), dp(context, 11), dp(context, 12), dp(context, 11));
        card.setBackground(round(Color.WHITE, dp(context, 12), 0xffeceef2));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.bottomMargin = dp(context, 6);
        container.addView(card, cardParams);

        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(context, title, 14, 0xff282d36, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(text(context, amount, 16, 0xff282d36, true));
        card.addView(top);

        TextView badge = text(context, status, 11, statusColor, false);
        // The status color at about 8% alpha as the badge background.
        badge.setBackground(round((statusColor & 0x00ffffff) | 0x14000000, dp(context, 8), 0));
        badge.setPadding(dp(context, 7), dp(context, 3), dp(context, 7), dp(context, 3));
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
        badgeParams.gravity = Gravity.END;
        badgeParams.topMargin = dp(context, 4);
        card.addView(badge, badgeParams);

        for (String line : detailLines) {
            if (line == null || line.isEmpty()) continue;
            TextView detail = text(context, line, 12, GRAY, false);
            detail.setPadding(0, dp(context, 4), 0, 0);
            card.addView(detail);
        }
    }

    /** Shows collapsedLines lines of text; the toggle expands and collapses it. */
    static void bindTextExpansion(TextView text, View toggle, int collapsedLines) {
        text.setMaxLines(collapsedLines);
        toggle.setOnClickListener(v -> {
            boolean expand = text.getMaxLines() == collapsedLines;
            text.setMaxLines(expand ? Integer.MAX_VALUE : collapsedLines);
            if (toggle instanceof TextView) ((TextView) toggle).setText(expand ? "收起 ▴" : "展开 ▾");
        });
    }

    private static TextView text(Context context, String value, float sp, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private static GradientDrawable round(int color, float radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (stroke != 0) drawable.setStroke(1, stroke);
        return drawable;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
