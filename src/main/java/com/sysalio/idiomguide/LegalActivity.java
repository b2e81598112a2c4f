/*
 * Displays one of three legal documents, chosen by the `type` extra. Any other or missing value
 * shows the privacy policy. The string resource is split into lines, and each line becomes a
 * styled `TextView`. Inside the section whose heading ends with the third-party SDK catalog title,
 * each numbered entry starts a bordered two-column table. Full-width-colon lines become
 * label/value rows in that table. Bracketed references to the three documents become links that
 * open this activity again with the matching type.
 */
package com.sysalio.idiomguide;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sysalio.quizreward.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LegalActivity extends AppCompatActivity {
    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_AGREEMENT = "agreement";
    public static final String TYPE_CHILDREN = "children";
    public static final String TYPE_PRIVACY = "privacy";

    /**
     * Matches a section heading: Chinese numerals, an enumeration comma, then 1–40 characters
     * containing no full stop or semicolon. For example, `"三、第三方SDK目录"`.
     */
    private static final Pattern SECTION = Pattern.compile("^[一二三四五六七八九十]+、[^。；]{1,40}$");
    /**
     * Matches an SDK entry such as `"1. Name"`: digits, a dot, a space, then text.
     */
    private static final Pattern SDK_NAME = Pattern.compile("^\\d+\\. .+");
    /**
     * The brand prefix inside the brackets is optional, and group 1 holds the bare document title
     * that selects the target type.
     */
    private static final Pattern DOCUMENT_LINK =
            Pattern.compile("《(?:福聚里)?(用户协议|隐私政策|儿童隐私保护政策)》");
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int INK = Color.rgb(51, 51, 51);
    private static final int MUTED = Color.rgb(102, 102, 102);
    private static final int LINK = Color.rgb(38, 103, 165);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.WHITE);
        setContentView(R.layout.activity_legal);
        String type = getIntent().getStringExtra(EXTRA_TYPE);
        boolean agreement = TYPE_AGREEMENT.equals(type);
        boolean child = TYPE_CHILDREN.equals(type);
        int title = agreement
                ? R.string.user_agreement_title
                : child ? R.string.children_privacy_title : R.string.privacy_policy_title;
        setTitle(title);
        ((TextView) findViewById(R.id.legalTitle)).setText(title);
        findViewById(R.id.legalBack).setOnClickListener(view -> finish());

        int content = agreement
                ? R.string.user_agreement_content
                : child ? R.string.children_privacy_content : R.string.privacy_policy_content;
        renderDocument(findViewById(R.id.legalDocument), getString(content));
    }

    private void renderDocument(LinearLayout document, String body) {
        LinearLayout sdkTable = null;
        boolean inSdkCatalog = false;
        int spacing = 0;
        // Both `\n` and `\r\n` line endings split cleanly.
        String[] lines = body.split("\\r?\\n");
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            if (line.isEmpty()) {
                // A blank line gives the next rendered line a 12dp top margin. Several blank lines
                // in a row still give 12, not more.
                spacing = 12;
                continue;
            }
            boolean isSection = SECTION.matcher(line).matches();
            if (isSection) {
                // Every heading resets the table and re-decides catalog mode, so definition lines
                // never attach to a table from an earlier section.
                inSdkCatalog = line.endsWith("、第三方SDK目录");
                sdkTable = null;
            }
            if (inSdkCatalog && SDK_NAME.matcher(line).matches()) {
                addParagraph(document, line, 16, INK, true, spacing);
                sdkTable = new LinearLayout(this);
                sdkTable.setOrientation(LinearLayout.VERTICAL);
                sdkTable.setBackgroundColor(Color.rgb(220, 220, 220));
                // The grey background shows through the 1dp side and bottom padding and the 1dp
                // gaps between rows, drawing the table's border lines.
                sdkTable.setPadding(dp(1), 0, dp(1), dp(1));
                document.addView(sdkTable, params(6));
            } else if (sdkTable != null && line.indexOf('：') > 0) {
                addDefinition(sdkTable, line);
            } else {
                boolean updated = line.startsWith("更新日期：") || line.startsWith("生效日期：");
                int size = index == 0 ? 20 : isSection ? 17 : updated ? 13 : 15;
                addParagraph(document, line, size, updated ? MUTED : INK,
                        index == 0 || isSection, spacing);
            }
            // After any rendered line the gap drops back to 3dp, until the next blank line.
            spacing = 3;
        }
    }

    private void addParagraph(LinearLayout parent, String text, int size, int color,
            boolean bold, int topMargin) {
        TextView view = textView(text, size, color, bold);
        parent.addView(view, params(topMargin));
    }

    private void addDefinition(LinearLayout table, String text) {
        // The split point is just past the colon, so the label keeps it. For example, `"名称：X"`
        // gives the label `"名称："` and the value `"X"`.
        int split = text.indexOf('：') + 1;
        LinearLayout row = new LinearLayout(this);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.TOP);
        row.setBackgroundColor(Color.WHITE);
        TextView label = textView(text.substring(0, split), 13, INK, true);
        label.setPadding(dp(8), dp(8), dp(6), dp(8));
        label.setBackgroundColor(Color.rgb(243, 243, 243));
        TextView value = textView(text.substring(split), 14, INK, false);
        value.setPadding(dp(8), dp(8), dp(8), dp(8));
        // The label takes 29% of the width and matches the row height, so its shaded background
        // fills the row even when the value wraps onto more lines.
        row.addView(label, new LinearLayout.LayoutParams(0, MATCH, 0.29f));
        row.addView(value, new LinearLayout.LayoutParams(0, WRAP, 0.71f));
        table.addView(row, params(1));
    }

    private TextView textView(String text, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setTextColor(color);
        view.setTextSize(size);
        if (bold) {
            view.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        }
        view.setLineSpacing(dp(2), 1.10f);
        view.setTextIsSelectable(true);
        view.setLinkTextColor(LINK);
        SpannableString span = new SpannableString(text);
        // Web addresses and emails are linked first. The document references then get their own
        // spans in the same text.
        Linkify.addLinks(span, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        Matcher link = DOCUMENT_LINK.matcher(text);
        while (link.find()) {
            String title = link.group(1);
            // `用户协议` maps to the agreement and `隐私政策` to the privacy policy. Any other captured
            // title, meaning only the children's policy, maps to children.
            final String target = "用户协议".equals(title) ? TYPE_AGREEMENT
                    : "隐私政策".equals(title) ? TYPE_PRIVACY : TYPE_CHILDREN;
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    startActivity(new Intent(LegalActivity.this, LegalActivity.class)
                            .putExtra(EXTRA_TYPE, target));
                }
            }, link.start(), link.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(span);
        // A movement method is installed only when clickable spans exist. Linkify's `URLSpan` is a
        // `ClickableSpan`, so plain web links also qualify.
        if (span.getSpans(0, span.length(), ClickableSpan.class).length > 0) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return view;
    }

    private LinearLayout.LayoutParams params(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH, WRAP);
        params.topMargin = dp(topMargin);
        return params;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
