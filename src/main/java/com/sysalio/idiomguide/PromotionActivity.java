/*
 * Shows one of several promotion pages, picked by an intent extra, in a single shared layout whose
 * sections are shown or hidden per page. onCreate checks the stored session token, wires views and
 * buttons, and fixes the section and title. onResume then fetches the promotion center and, on
 * list pages, one record list through ApiClient callbacks. The center result lives in a field and
 * drives the summary banner, bind card, withdraw rules and invitee card text. All record loads
 * share one generation counter, so only the newest response fills the shared record area. Bind and
 * withdraw actions check input locally, confirm in a dialog, then call the API and reload the
 * center.
 */
package com.sysalio.idiomguide;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;

import com.sysalio.quizreward.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Promotion pages: overview, wallet, withdrawal, records and team. */
public class PromotionActivity extends AppCompatActivity {
    /**
     * Intent extra key naming the page to show; openPage uses it to start a new instance of this
     * activity on another section, and a missing or unknown value falls back to the overview.
     */
    public static final String EXTRA_SECTION = "promotion_section";
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    /**
     * Used only by formatTime for bind and withdrawal times, which arrive as epoch seconds.
     */
    private final SimpleDateFormat dateTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);

    /**
     * Session token passed to every ApiClient call; onCreate finishes the activity before anything
     * else runs when it is null or empty.
     */
    private String token = "";
    /**
     * Normalized page key set in onCreate; it stays null only when onCreate finished early, and
     * onResume checks that to skip all loading.
     */
    private String section;
    /**
     * Latest promotion center from loadCenter; null until the first success, and readers show
     * placeholders, use zero requirements or return early while it is null.
     */
    private ApiClient.PromotionCenter center;

    private TextView inviteCodeText;
    private View bindCard;
    private TextView bindHintText;
    private EditText bindInput;
    private TextView bindButton;
    private TextView recordsText;
    private LinearLayout inviteeCards;
    private LinearLayout summary;
    private TextView withdrawRuleText;
    private EditText withdrawInput;
    private TextView withdrawButton;
    private TextView rulesText;
    /**
     * Last non-empty invitee list, kept so renderCenter can redraw the cards with requirement
     * counts once the center arrives; beginRecords clears it.
     */
    private JSONArray invitees;
    /**
     * Bumped by beginRecords; each load captures the value and its callbacks ignore the result
     * once it has moved on.
     */
    private int recordsGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);
        ReferenceWindowStyle.apply(this, findViewById(R.id.promoRoot));
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.rgb(246, 246, 248));

        SessionManager sessionManager = new SessionManager(this);
        token = sessionManager.getToken();
        // With no session there is nothing to load, so the activity finishes before binding views,
        // which leaves section null for onResume.
        if (token == null || token.isEmpty()) {
            finish();
            return;
        }

        // bindViews must come first because bindActions attaches listeners to the bindButton and
        // withdrawButton fields it fills.
        bindViews();
        bindActions();
        section = getIntent().getStringExtra(EXTRA_SECTION);
        if (section == null) section = "overview";
        String title;
        // Any key not listed is rewritten to "overview", so every later switch on section sees
        // only known values.
        switch (section) {
            case "invitees":
                title = "我的团队";
                break;
            case "commissions":
                title = "我的收益";
                break;
            case "withdraw":
                title = "推广提现";
                break;
            case "withdrawals":
                title = "提现记录";
                break;
            case "wallet":
                title = "推广钱包";
                break;
            default:
                section = "overview";
                title = "我的推广";
                break;
        }
        ((TextView) findViewById(R.id.promoTitle)).setText(title);
        boolean overview = section.equals("overview");
        // The record area serves the overview, team, earnings and withdrawal record pages; the
        // wallet page shows none of these sections, only the summary and history button.
        toggleSection(R.id.promoRecordSection, overview || section.equals("invitees")
                || section.equals("commissions") || section.equals("withdrawals"));
        toggleSection(R.id.promoWithdrawSection, section.equals("withdraw"));
        toggleSection(R.id.promoShareSection, overview);
        toggleSection(R.id.promoBindCard, overview);
        toggleSection(R.id.promoRulesSection, overview);
        // Both money pages get the button that opens the withdrawal records page.
        if (section.equals("withdraw") || section.equals("wallet")) {
            View history = findViewById(R.id.promoHistory);
            history.setVisibility(View.VISIBLE);
            history.setBackground(roundRect(0xff1db82b, dp(20), 0, 0));
            history.setOnClickListener(v -> openPage("withdrawals"));
        }
        summary = findViewById(R.id.promoSummary);
        // renderSummary scales its artwork by the summary width, so it is rebuilt whenever a
        // layout pass changes the width, including the first pass from zero; posting moves the
        // rebuild out of the layout callback.
        summary.addOnLayoutChangeListener((v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) summary.post(this::renderSummary);
        });
    }

    private void openPage(String target) {
        // Starts a new instance on top of this one, so back returns to the current page.
        startActivity(new Intent(this, PromotionActivity.class)
                .putExtra(EXTRA_SECTION, target));
    }

    private void toggleSection(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null section means onCreate finished without a session.
        if (section == null) return;
        // The center reloads on every resume so balances refresh after returning, for example from
        // a withdrawal. It races the list load below: renderCenter redraws stored invitees, and
        // renderInviteeCards reads center when present, so either arrival order ends with
        // requirement counts shown.
        loadCenter();
        // The wallet and withdraw pages load no list.
        switch (section) {
            case "commissions":
                loadCommissions();
                break;
            case "invitees":
            case "overview":
                loadInvitees();
                break;
            case "withdrawals":
                loadWithdrawals();
                break;
            default:
                break;
        }
    }

    private void bindViews() {
        inviteCodeText = findViewById(R.id.promoInviteCodeText);
        bindCard = findViewById(R.id.promoBindCard);
        bindHintText = findViewById(R.id.promoBindHintText);
        bindInput = findViewById(R.id.promoBindInput);
        bindButton = findViewById(R.id.promoBindButton);
        recordsText = findViewById(R.id.promoRecordsText);
        inviteeCards = findViewById(R.id.promoInviteeCards);
        withdrawRuleText = findViewById(R.id.promoWithdrawRuleText);
        withdrawInput = findViewById(R.id.promoWithdrawInput);
        withdrawButton = findViewById(R.id.promoWithdrawButton);
        rulesText = findViewById(R.id.promoRulesText);
        RecordCardUi.bindTextExpansion(rulesText, findViewById(R.id.promoRulesToggle), 3);
    }

    private void bindActions() {
        findViewById(R.id.promoBackButton).setOnClickListener(v -> finish());
        findViewById(R.id.promoCopyButton).setOnClickListener(v -> copyInviteCode());
        findViewById(R.id.promoShareButton).setOnClickListener(v -> shareInviteCode());
        findViewById(R.id.promoPosterButton).setOnClickListener(v ->
                startActivity(new Intent(this, PromotionPosterActivity.class)));
        bindButton.setOnClickListener(v -> confirmBind());
        withdrawButton.setOnClickListener(v -> confirmWithdraw());
    }

    private void loadCenter() {
        ApiClient.getPromotionCenter(token, new ApiClient.Callback<ApiClient.PromotionCenter>() {
            @Override
            public void onSuccess(ApiClient.PromotionCenter data) {
                // A response that arrives after the activity is closing is dropped so no detached
                // views are touched.
                if (isFinishing() || isDestroyed()) return;
                center = data;
                renderCenter(data);
            }
            @Override
            public void onError(String message) {
                Toast.makeText(PromotionActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void renderCenter(ApiClient.PromotionCenter data) {
        // The summary uses center values, so it is rebuilt here; it returns early if the summary
        // has no width yet.
        renderSummary();
        // Cards drawn before the center arrived lacked the required days, ads and reward, so they
        // are drawn again.
        if (invitees != null && invitees.length() > 0) renderInviteeCards(invitees);
        inviteCodeText.setText(data.inviteCode.isEmpty() ? "------" : data.inviteCode);
        // Once an inviter is bound, the input and button are hidden for good; otherwise the hint
        // names the bind window in hours from the center.
        if (data.hasInviter) {
            bindHintText.setText("已绑定邀请人邀请码：" + data.boundInviteCode + "，邀请关系不可修改");
            bindInput.setVisibility(View.GONE);
            bindButton.setVisibility(View.GONE);
        } else {
            bindHintText.setText("通过好友链接注册会立即自动绑定；也可在注册后" + data.bindHours + "小时内手动填写一次，绑定后不能修改");
            bindInput.setVisibility(View.VISIBLE);
            bindButton.setVisibility(View.VISIBLE);
        }

        withdrawRuleText.setText(String.format(Locale.CHINA,
                "可提现推广佣金满¥%.2f可申请；申请后进入后台审核", data.minWithdrawal));
        // The 0.0001 slack absorbs double rounding, so an available amount of 9.99999999 still
        // reaches a minimum of 10.00; the button also needs promotion enabled and is dimmed to
        // 0.55 alpha when off.
        boolean canWithdraw = data.availableCommission + 0.0001 >= data.minWithdrawal;
        withdrawButton.setEnabled(canWithdraw && data.promotionEnabled);
        withdrawButton.setAlpha(canWithdraw && data.promotionEnabled ? 1 : 0.55f);
        // Prefills only an empty field, so an amount the user typed survives later reloads; an
        // available 12.5 is written as "12.50".
        if (canWithdraw && withdrawInput.getText().toString().trim().isEmpty()) {
            withdrawInput.setText(String.format(Locale.CHINA, "%.2f", data.availableCommission));
        }

        // Arguments follow the placeholder order: window days, active days, daily ads, reward
        // amount, minimum withdrawal.
        rulesText.setText(String.format(Locale.CHINA,
                "• 每位用户都可继续邀请；只结算本人直接邀请的好友，不做二级返佣。\n"
                        + "• 直接好友需在%d天观察期内连续签到%d天，并且每天完成%d条有效广告。\n"
                        + "• 每名达标下线固定奖励¥%.2f；满¥%.2f可申请提现。\n"
                        + "• 批量注册、脚本、改包或虚假活跃不计奖励。",
                data.effectiveWindowDays, data.effectiveActiveDays, data.effectiveDailyAds,
                data.rewardAmount, data.minWithdrawal));
    }

    /** Renders the summary of the current page over its banner artwork, scaled to the summary width. */
    private void renderSummary() {
        // artUnit needs a real width, so nothing is drawn before layout; the layout listener calls
        // this again once the width is known.
        if (summary == null || summary.getWidth() == 0) return;
        // Every call rebuilds from scratch, so calls from both renderCenter and width changes
        // never stack duplicate views.
        summary.removeAllViews();
        boolean loaded = center != null;
        String available = loaded ? money(center.availableCommission) : "—";
        // The earned total adds available, frozen and withdrawn but not pending, so 5 + 2 + 3
        // shows "10.00".
        String total = loaded
                ? money(center.availableCommission + center.frozenCommission
                        + center.withdrawnCommission)
                : "—";
        String pending = loaded ? money(center.pendingCommission) : "—";
        String invited = loaded ? String.valueOf(center.totalInvited) : "—";
        String withdrawn = loaded ? money(center.withdrawnCommission) : "—";
        // Each case appends views in order to the vertical summary; banner heights and caption
        // boxes are given in source pixels and scaled by artUnit.
        switch (section) {
            case "wallet": {
                ImageView icon = new ImageView(this);
                icon.setImageResource(R.drawable.promo_wallet_icon);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(96), dp(84));
                iconParams.gravity = Gravity.CENTER;
                iconParams.topMargin = dp(16);
                summary.addView(icon, iconParams);
                line("可提现金额（元）", 15, 38);
                line(available, 40, 62);
                FrameLayout art = banner(R.drawable.promo_wallet_summary, 253);
                caption(art, pending, 10, 54, 344, 78, 23, 0xffffffff);
                caption(art, "待结算（元）", 10, 134, 344, 54, 13, 0xffffffff);
                caption(art, withdrawn, 364, 54, 344, 78, 23, 0xffffffff);
                caption(art, "累计已提（元）", 364, 134, 344, 54, 13, 0xffffffff);
                // line already set full-width params, so they are read back and narrowed, centered
                // and given a top margin for the button look.
                TextView go = line("去提现", 17, 50);
                LinearLayout.LayoutParams goParams = (LinearLayout.LayoutParams) go.getLayoutParams();
                goParams.width = dp(185);
                goParams.gravity = Gravity.CENTER;
                goParams.topMargin = dp(22);
                go.setLayoutParams(goParams);
                go.setTextColor(0xffffffff);
                go.setBackgroundResource(R.drawable.ling_red_button);
                go.setOnClickListener(v -> openPage("withdraw"));
                break;
            }
            case "withdraw": {
                FrameLayout art = banner(R.drawable.promo_cash_summary, 263);
                caption(art, "可提现金额（元）", 18, 52, 305, 64, 15, 0xffffffff);
                caption(art, available, 18, 119, 305, 96, 29, 0xffffffff);
                break;
            }
            case "withdrawals":
                line("累计成功提现：" + withdrawn + " 元", 17, 62);
                break;
            case "commissions": {
                FrameLayout art = banner(R.drawable.promo_earn_summary, 424);
                caption(art, "已结算收益（元）", 28, 66, 325, 58, 15, 0xffffffff);
                caption(art, total, 28, 122, 325, 91, 33, 0xffffffff);
                caption(art, pending, 22, 252, 330, 52, 23, 0xff000000);
                caption(art, "待结算（元）", 22, 307, 330, 54, 13, 0xff000000);
                caption(art, available, 364, 252, 330, 52, 23, 0xff000000);
                caption(art, "可提现（元）", 364, 307, 330, 54, 13, 0xff000000);
                break;
            }
            case "invitees": {
                FrameLayout art = banner(R.drawable.promo_team_summary, 319);
                caption(art, invited, 26, 76, 201, 88, 31, 0xffffffff);
                caption(art, "团队人数", 26, 166, 201, 54, 14, 0xffffffff);
                caption(art, total, 256, 76, 205, 88, 26, 0xffffffff);
                caption(art, "已赚金额（元）", 256, 166, 205, 54, 14, 0xffffffff);
                break;
            }
            // Reached only for "overview", since onCreate rewrote every unknown key.
            default: {
                FrameLayout art = banner(R.drawable.promo_owner_summary, 404);
                caption(art, "我的推广（人）", 35, 50, 302, 65, 16, 0xffffffff);
                caption(art, invited, 35, 108, 302, 108, 35, 0xffffffff);
                // The invited count is repeated above its label in the smaller stat cell.
                caption(art, invited + "\n总人数", 45, 238, 154, 98, 13, 0xffffffff);
                caption(art, (loaded ? center.monthNew : "—") + "\n本月新增",
                        205, 238, 165, 98, 13, 0xffffffff);
                // caption returns its TextView, so this area of the banner becomes a tappable link
                // to the poster page.
                caption(art, "邀请好友 ›", 473, 222, 239, 108, 15, 0xffa44410)
                        .setOnClickListener(v -> startActivity(new Intent(
                                this, PromotionPosterActivity.class)));
                break;
            }
        }
    }

    /**
     * Two decimals with half-up rounding, so 3.456 becomes "3.46".
     */
    private String money(double value) {
        return String.format(Locale.CHINA, "%.2f", value);
    }

    /**
     * Adds a centered full-width row of fixed dp height to the summary; text of 17sp or more is
     * bold.
     */
    private TextView line(String text, int sp, int heightDp) {
        TextView view = label(text, sp, android.graphics.Color.rgb(40, 34, 30),
                sp >= 17);
        view.setGravity(Gravity.CENTER);
        summary.addView(view, new LinearLayout.LayoutParams(MATCH, dp(heightDp)));
        return view;
    }

    /**
     * Maps a source-pixel value to the current summary width; with a width of 1075 px, 253 becomes
     * round(1075 * 253 / 717) = 379.
     */
    private int artUnit(int sourcePixels) {
        return Math.round(summary.getWidth() * sourcePixels / 717f);
    }

    /**
     * FIT_XY stretches the image to the holder, whose height comes from artUnit, so captions
     * placed in the same units stay aligned with the artwork.
     */
    private FrameLayout banner(int drawable, int heightPixels) {
        FrameLayout holder = new FrameLayout(this);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageResource(drawable);
        holder.addView(image, new FrameLayout.LayoutParams(MATCH, MATCH));
        summary.addView(holder, new LinearLayout.LayoutParams(MATCH, artUnit(heightPixels)));
        return holder;
    }

    /**
     * Places a label at a scaled position and size inside a banner; auto-size lets long amounts
     * shrink from the given size down to 10sp in 1sp steps to fit the box, and 18sp or more is
     * bold.
     */
    private TextView caption(FrameLayout holder, String text, int leftPixels, int topPixels,
                             int widthPixels, int heightPixels, int sp, int color) {
        TextView view = label(text, sp, color, sp >= 18);
        view.setGravity(Gravity.CENTER);
        // The 1sp step makes every size between 10sp and the given size a candidate.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(view, 10, sp, 1,
                TypedValue.COMPLEX_UNIT_SP);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                artUnit(widthPixels), artUnit(heightPixels));
        params.leftMargin = artUnit(leftPixels);
        params.topMargin = artUnit(topPixels);
        holder.addView(view, params);
        return view;
    }

    /**
     * Does nothing until the center has loaded with a non-empty code.
     */
    private void copyInviteCode() {
        if (center == null || center.inviteCode.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("邀请码", center.inviteCode));
            Toast.makeText(this, "邀请码已复制", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareInviteCode() {
        if (center == null || center.inviteCode == null) return;
        // Trimmed and uppercased so the code matches the pattern regardless of case or stray
        // spaces.
        String code = center.inviteCode.trim().toUpperCase(Locale.US);
        // find takes the first substring of "CY" plus six uppercase letters or digits, so "
        // cyab12cd " yields "CYAB12CD"; a code with no such substring stops here with a toast.
        Matcher m = Pattern.compile("CY[0-9A-Z]{6}").matcher(code);
        if (!m.find()) {
            Toast.makeText(this, "暂未获取到有效推广链接，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        String url = "https://www.promo.example/invite.html?code="
                + Uri.encode(m.group());
        // The link is copied to the clipboard and also offered through the share chooser.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("推广链接", url));
        }
        String text = "注册链接：" + url;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Toast.makeText(this, "推广链接已复制", Toast.LENGTH_SHORT).show();
        startActivity(Intent.createChooser(send, "分享链接"));
    }

    private void confirmBind() {
        // Normalized to uppercase before both the confirmation text and the request, so the dialog
        // shows exactly what is sent.
        String code = bindInput.getText().toString().trim().toUpperCase(Locale.US);
        if (code.isEmpty()) {
            Toast.makeText(this, "请输入邀请码", Toast.LENGTH_SHORT).show();
            return;
        }
        CommercialDialog.show(this,
                "确认绑定邀请码",
                "邀请码一旦绑定不能修改，确认绑定 “" + code + "” 吗？",
                "确认绑定", "取消", true, () -> bindCode(code), null);
    }

    private void bindCode(String code) {
        // Disabled while the request runs so repeated taps cannot send duplicate binds; both
        // callbacks enable it again.
        bindButton.setEnabled(false);
        ApiClient.bindPromotionCode(token, code, new ApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                bindButton.setEnabled(true);
                Toast.makeText(PromotionActivity.this, "邀请码绑定成功", Toast.LENGTH_SHORT).show();
                bindInput.setText("");
                // Reloading the center switches the bind card to its bound state.
                loadCenter();
            }
            @Override
            public void onError(String message) {
                bindButton.setEnabled(true);
                Toast.makeText(PromotionActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void loadInvitees() {
        // beginRecords bumps the generation before it is captured, so this request owns the new
        // value.
        beginRecords();
        final int request = recordsGeneration;
        ApiClient.getPromotionInvitees(token, new ApiClient.Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                // Drops a response when a newer load started or the activity is closing.
                if (request != recordsGeneration || isFinishing() || isDestroyed()) return;
                // An empty list leaves invitees null, so renderCenter will not redraw cards later.
                if (data.length() == 0) {
                    showRecordText("暂无推广记录\n分享邀请码后，新用户绑定成功会显示在这里。");
                    return;
                }
                invitees = data;
                renderInviteeCards(data);
            }
            @Override
            public void onError(String message) {
                if (request != recordsGeneration || isFinishing() || isDestroyed()) return;
                showRecordText("加载失败：" + message);
            }
        });
    }

    private void beginRecords() {
        // A newer request makes every older response inert.
        recordsGeneration++;
        invitees = null;
        recordsText.setCompoundDrawables(null, null, null, null);
        recordsText.setText("加载中…");
        recordsText.setVisibility(View.VISIBLE);
        inviteeCards.setVisibility(View.GONE);
        inviteeCards.removeAllViews();
    }

    private void showRecordText(String text) {
        inviteeCards.removeAllViews();
        inviteeCards.setVisibility(View.GONE);
        recordsText.setVisibility(View.VISIBLE);
        recordsText.setText(text);
        // The empty-list image appears only for texts that start with the same prefix as the empty
        // invitee message; the commission, withdrawal and failure texts show none.
        Drawable empty = text.startsWith("暂无") ? getDrawable(R.drawable.promo_empty_list) : null;
        // Compound drawables need explicit bounds; 122dp square here.
        if (empty != null) empty.setBounds(0, 0, dp(122), dp(122));
        recordsText.setCompoundDrawables(null, empty, null, null);
    }

    private void renderInviteeCards(JSONArray rows) {
        recordsText.setVisibility(View.GONE);
        inviteeCards.removeAllViews();
        inviteeCards.setVisibility(View.VISIBLE);
        // Without the center both requirements are 0, which hides the "/N" suffix, the progress
        // bar and the ad target.
        int requiredDays = center == null ? 0 : center.effectiveActiveDays;
        int requiredAds = center == null ? 0 : center.effectiveDailyAds;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            int status = row.optInt("status", 0);
            // consecutive_days is read first, with active_days as the fallback.
            int consecutive = row.optInt("consecutive_days",
                    row.optInt("active_days", 0));
            // Status 1 is green, 2 is gray, and any other value, including a missing one, is
            // orange.
            int color = status == 1 ? RecordCardUi.GREEN
                    : status == 2 ? RecordCardUi.GRAY : RecordCardUi.ORANGE;

            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(12), dp(11), dp(12), dp(8));
            card.setBackground(roundRect(android.graphics.Color.WHITE, dp(12),
                    android.graphics.Color.parseColor("#ECEEF2"), dp(1)));
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(MATCH, WRAP);
            cardParams.bottomMargin = dp(6);
            inviteeCards.addView(card, cardParams);

            LinearLayout top = new LinearLayout(this);
            top.setGravity(Gravity.CENTER_VERTICAL);
            TextView avatar = label("友", 13, color, true);
            avatar.setGravity(Gravity.CENTER);
            // Keeps the status color's RGB and sets alpha to 0x14 for a faint tinted circle behind
            // the avatar.
            avatar.setBackground(roundRect((color & 0x00ffffff) | 0x14000000, dp(16), 0, 0));
            top.addView(avatar, new LinearLayout.LayoutParams(dp(32), dp(32)));
            LinearLayout identity = new LinearLayout(this);
            identity.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams identityParams = new LinearLayout.LayoutParams(0, WRAP, 1);
            identityParams.leftMargin = dp(9);
            top.addView(identity, identityParams);
            TextView name = label(row.optString("user", "用户"), 14,
                    android.graphics.Color.parseColor("#282D36"), true);
            identity.addView(name);
            TextView bind = label("绑定 " + formatTime(row.optLong("bind_time", 0)), 10,
                    RecordCardUi.GRAY, false);
            bind.setPadding(0, dp(3), 0, 0);
            identity.addView(bind);
            TextView badge = label(row.optString("status_text", "培育中"), 10, color, true);
            badge.setBackground(roundRect((color & 0x00ffffff) | 0x14000000, dp(8), 0, 0));
            badge.setPadding(dp(7), dp(4), dp(7), dp(4));
            top.addView(badge);
            card.addView(top);

            LinearLayout metrics = new LinearLayout(this);
            metrics.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams metricsParams = new LinearLayout.LayoutParams(MATCH, WRAP);
            metricsParams.topMargin = dp(9);
            TextView days = label("连续达标 " + consecutive
                    + (requiredDays > 0 ? "/" + requiredDays : "") + " 天", 12,
                    android.graphics.Color.parseColor("#454B56"), true);
            metrics.addView(days, new LinearLayout.LayoutParams(0, WRAP, 1));
            metrics.addView(label("广告 " + row.optInt("ad_count", 0) + " 条", 11,
                    RecordCardUi.GRAY, false));
            card.addView(metrics, metricsParams);

            if (requiredDays > 0) {
                ProgressBar progress = new ProgressBar(this, null,
                        android.R.attr.progressBarStyleHorizontal);
                progress.setMax(requiredDays);
                // Clamped into 0..required, so 9 consecutive days against 7 required shows a full
                // bar.
                progress.setProgress(Math.max(0, Math.min(requiredDays, consecutive)));
                progress.setProgressTintList(ColorStateList.valueOf(color));
                progress.setProgressBackgroundTintList(
                        ColorStateList.valueOf(android.graphics.Color.rgb(240, 242, 245)));
                LinearLayout.LayoutParams progressParams =
                        new LinearLayout.LayoutParams(MATCH, dp(4));
                progressParams.topMargin = dp(6);
                card.addView(progress, progressParams);
            }

            LinearLayout bottom = new LinearLayout(this);
            bottom.setGravity(Gravity.CENTER_VERTICAL);
            bottom.setPadding(0, dp(8), 0, dp(2));
            String reward = center == null ? "奖励条件待同步"
                    : "达标奖励 ¥" + String.format(Locale.CHINA, "%.2f", center.rewardAmount);
            bottom.addView(label(reward, 10, RecordCardUi.GRAY, false),
                    new LinearLayout.LayoutParams(0, WRAP, 1));
            TextView expand = label("每日明细  ▾", 11, RecordCardUi.ORANGE, false);
            bottom.addView(expand);
            card.addView(bottom);

            // Daily detail starts hidden; the card click listener below toggles it and flips the
            // expand label.
            LinearLayout detail = new LinearLayout(this);
            detail.setOrientation(LinearLayout.VERTICAL);
            detail.setPadding(0, dp(9), 0, dp(4));
            detail.setVisibility(View.GONE);
            String taskTitle = requiredAds > 0 ? "每日任务 · 签到 + " + requiredAds + "条有效广告"
                    : "每日任务 · 条件以后台配置为准";
            detail.addView(label(taskTitle, 11,
                    android.graphics.Color.parseColor("#626977"), false));
            HorizontalScrollView dayScroll = new HorizontalScrollView(this);
            dayScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout dayCells = new LinearLayout(this);
            dayCells.setOrientation(LinearLayout.HORIZONTAL);
            // Rows without daily_progress, or whose entries are all non-objects, fall through to
            // the empty message below.
            JSONArray progressDays = row.optJSONArray("daily_progress");
            if (progressDays != null) {
                for (int index = 0; index < progressDays.length(); index++) {
                    JSONObject item = progressDays.optJSONObject(index);
                    if (item != null) {
                        dayCells.addView(createDayCell(item, requiredAds), dayCellParams(index));
                    }
                }
            }
            if (dayCells.getChildCount() > 0) {
                dayScroll.addView(dayCells);
                LinearLayout.LayoutParams dayScrollParams = new LinearLayout.LayoutParams(MATCH, WRAP);
                dayScrollParams.topMargin = dp(7);
                detail.addView(dayScroll, dayScrollParams);
            } else {
                TextView empty = label("暂无每日进度数据", 11, RecordCardUi.GRAY, false);
                empty.setPadding(0, dp(7), 0, 0);
                detail.addView(empty);
            }
            card.addView(detail);

            card.setFocusable(true);
            card.setOnClickListener(v -> {
                boolean open = detail.getVisibility() != View.VISIBLE;
                detail.setVisibility(open ? View.VISIBLE : View.GONE);
                expand.setText(open ? "收起明细  ▴" : "每日明细  ▾");
            });
        }
    }

    private View createDayCell(JSONObject item, int fallbackAdRequirement) {
        boolean signed = item.optBoolean("signed", false);
        boolean complete = item.optBoolean("complete", false);
        int adCount = item.optInt("ad_count", 0);
        // A day's own ads_required overrides the center's daily ads figure.
        int adRequirement = item.optInt("ads_required", fallbackAdRequirement);
        String date = item.optString("date", "--");
        // A string of ten or more characters loses its first five, so a year-month-day value keeps
        // only month and day.
        if (date.length() >= 10) date = date.substring(5);
        // Three looks: complete is green, signed or with any ads is orange, and otherwise gray;
        // background, stroke and accent follow the same choice.
        int background = complete ? android.graphics.Color.parseColor("#E8F7EE")
                : android.graphics.Color.parseColor(signed || adCount > 0 ? "#FFF3E5" : "#F5F3F0");
        int stroke = complete ? android.graphics.Color.parseColor("#A9DFC0")
                : android.graphics.Color.parseColor(signed || adCount > 0 ? "#F2C58E" : "#E4DED7");
        int accent = complete ? android.graphics.Color.parseColor("#168A50")
                : android.graphics.Color.parseColor(signed || adCount > 0 ? "#D66A16" : "#8D8984");

        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(dp(5), dp(6), dp(5), dp(6));
        cell.setBackground(roundRect(background, dp(11), stroke, dp(1)));
        cell.addView(label(date, 11,
                android.graphics.Color.parseColor("#5A5148"), true));
        TextView sign = label(complete ? "✓ 已达标" : signed ? "已签到" : "未签到",
                10, accent, complete);
        LinearLayout.LayoutParams signParams = new LinearLayout.LayoutParams(WRAP, WRAP);
        signParams.topMargin = dp(5);
        cell.addView(sign, signParams);
        // Shows "count/required" when a requirement is known, otherwise the count with a unit
        // word.
        TextView ads = label("广告 " + adCount
                + (adRequirement > 0 ? "/" + adRequirement : " 条"), 10,
                accent, false);
        LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(WRAP, WRAP);
        adParams.topMargin = dp(3);
        cell.addView(ads, adParams);
        return cell;
    }

    private LinearLayout.LayoutParams dayCellParams(int index) {
        // Fixed 64dp cells with a 5dp gap before every cell except the first.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(64), WRAP);
        if (index > 0) params.leftMargin = dp(5);
        return params;
    }

    /**
     * Builds every dynamic label; font padding is turned off so fixed-height rows and boxes center
     * the text tightly.
     */
    private TextView label(String text, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setIncludeFontPadding(false);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private GradientDrawable roundRect(int color, float radius, int stroke, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        // A stroke is drawn only for a positive width, so passing 0 gives a plain filled shape.
        if (strokeWidth > 0) drawable.setStroke(strokeWidth, stroke);
        return drawable;
    }

    private int dp(int value) {
        // Rounds to whole pixels; at density 2.75, 12 dp becomes 33 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void loadCommissions() {
        // Same generation pattern as loadInvitees; stale or late responses are ignored.
        beginRecords();
        final int request = recordsGeneration;
        ApiClient.getPromotionCommissions(token, new ApiClient.Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                if (request != recordsGeneration || isFinishing() || isDestroyed()) return;
                if (data.length() == 0) {
                    showRecordText("还没有佣金记录\n好友达到有效条件后，佣金结算进度会显示在这里");
                    return;
                }
                recordsText.setVisibility(View.GONE);
                inviteeCards.setVisibility(View.VISIBLE);
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    if (item == null) continue;
                    // The title falls back to a friend label with invitee_user_id when nickname is
                    // missing; status colors follow the same 1 green, 2 gray, else orange rule.
                    RecordCardUi.add(inviteeCards,
                            item.optString("nickname",
                                    "好友#" + item.optInt("invitee_user_id", 0)),
                            "+¥" + item.optString("amount", "0.00"),
                            item.optString("status_text", "待次月结算"),
                            item.optInt("status", 0) == 1 ? RecordCardUi.GREEN
                                    : item.optInt("status", 0) == 2
                                    ? RecordCardUi.GRAY : RecordCardUi.ORANGE,
                            "结算月份  " + item.optString("settle_month", "--"));
                }
            }
            @Override
            public void onError(String message) {
                if (request != recordsGeneration || isFinishing() || isDestroyed()) return;
                showRecordText("加载失败：" + message);
            }
        });
    }

    private void loadWithdrawals() {
        beginRecords();
        final int request = recordsGeneration;
        ApiClient.getPromotionWithdrawals(token, new ApiClient.Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray data) {
                if (request != recordsGeneration || isFinishing() || isDestroyed()) return;
                if (data.length() == 0) {
                    showRecordText("还没有提现记录\n推广佣金提现申请的处理进度会显示在这里");
                    return;
                }
                recordsText.setVisibility(View.GONE);
                inviteeCards.setVisibility(View.VISIBLE);
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    if (item == null) continue;
                    int status = item.optInt("status", 0);
                    // Status 1 is paid, 2 rejected and anything else awaiting review; rejected
                    // uses red here instead of gray.
                    String statusText = status == 1 ? "已打款" : status == 2
                            ? "已驳回" : "待审核";
                    String remark = item.optString("remark", "").trim();
                    RecordCardUi.add(inviteeCards, "推广佣金提现",
                            "¥" + item.optString("amount", "0.00"),
                            statusText, status == 1 ? RecordCardUi.GREEN
                                    : status == 2 ? RecordCardUi.RED : RecordCardUi.ORANGE,
                            "申请时间  " + formatTime(item.optLong("createtime", 0)),
                            "订单编号  " + item.optString("order_no", "--"),
                            remark.isEmpty() ? "" : "处理说明  " + remark);
                }
            }
            @Override
            public void onError(String message) {
                if (request != recordsGeneration || isFinishing() || isDestroyed()) return;
                showRecordText("加载失败：" + message);
            }
        });
    }

    private void confirmWithdraw() {
        // Does nothing until the center is loaded, since both limits come from it.
        if (center == null) return;
        String text = withdrawInput.getText().toString().trim();
        final double amount;
        try {
            // The catch covers empty and non-numeric input.
            amount = Double.parseDouble(text);
        } catch (Exception e) {
            Toast.makeText(this, "请输入正确的提现金额", Toast.LENGTH_SHORT).show();
            return;
        }
        // With the same 0.0001 slack as renderCenter, 9.99995 against a minimum of 10.00 passes.
        if (amount + 0.0001 < center.minWithdrawal) {
            Toast.makeText(this, String.format(Locale.CHINA,
                    "推广佣金满¥%.2f可提", center.minWithdrawal), Toast.LENGTH_SHORT).show();
            return;
        }
        // Rejects only amounts above the available balance by more than 0.0001, so rounding noise
        // does not block a full withdrawal.
        if (amount - center.availableCommission > 0.0001) {
            Toast.makeText(this, "可提现推广佣金不足", Toast.LENGTH_SHORT).show();
            return;
        }
        CommercialDialog.show(this,
                "确认推广佣金提现",
                String.format(Locale.CHINA,
                        "确认申请提现¥%.2f？\n\n提交后由后台审核打款。", amount),
                "确认提交", "取消", true, () -> submitWithdraw(amount), null);
    }

    private void submitWithdraw(double amount) {
        // Disabled during the request so a second tap cannot submit twice.
        withdrawButton.setEnabled(false);
        ApiClient.promotionWithdraw(token, amount, new ApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                Toast.makeText(PromotionActivity.this,
                        "推广佣金提现申请已提交", Toast.LENGTH_SHORT).show();
                withdrawInput.setText("");
                // Reloads balances and opens the withdrawal records page on top, where the new
                // request appears.
                loadCenter();
                openPage("withdrawals");
            }
            @Override
            public void onError(String message) {
                withdrawButton.setEnabled(true);
                Toast.makeText(PromotionActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private String formatTime(long seconds) {
        // Zero or negative seconds, the default when a field is missing, print as "--".
        if (seconds <= 0) return "--";
        // Seconds are scaled to milliseconds for Date.
        return dateTimeFormat.format(new Date(seconds * 1000L));
    }
}
