/*
 * Shows the signed-in user's reward balance, lets them pick a withdrawal amount and submits it,
 * along with WeChat binding and a one-time authorization for receiving payments without confirming
 * each one. onCreate sends the user to login when there is no session; otherwise it wires the
 * views and calls loadWallet, which stores the server's WalletResult in the shared wallet field
 * and redraws through renderWallet and renderAmountChoices. confirmWithdraw checks the entered
 * amount against that wallet before submitWithdraw sends it. When the server asks for
 * authorization, WeChat is opened, and handleWechatTransferReturn later resumes through
 * syncAuthorizationAndContinue, which resubmits the remembered amount once the server confirms the
 * authorization.
 */
package com.sysalio.idiomguide;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sysalio.quizreward.R;

import java.util.Locale;

import org.json.JSONObject;

public class WalletActivity extends AppCompatActivity {
    /**
     * Intent extra holding the raw result text when WeChat returns to this screen;
     * handleWechatTransferReturn reads it and then removes it.
     */
    public static final String EXTRA_WECHAT_TRANSFER_RESULT = "wechat_transfer_result";

    private SessionManager sessionManager;
    /**
     * Last wallet snapshot from the server; null until the first successful loadWallet, so click
     * handlers that read it check for null first.
     */
    private ApiClient.WalletResult wallet;
    private LinearLayout amountCards;
    private EditText amountInput;
    private TextView cashPointsText;
    private TextView cashBalanceText;
    private TextView pendingText;
    private TextView tierText;
    private TextView bindStatusText;
    private TextView withdrawButton;
    /**
     * Chosen amount card: 0 is the next minimum, 1 the whole balance, 2 manual input. It falls
     * back to 0 when the tiers change or the chosen card is no longer offered.
     */
    private int selectedOption;
    /**
     * The first onResume follows onCreate, which already loaded the wallet, so it only checks the
     * launch intent for a WeChat return instead of loading again.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        ReferenceWindowStyle.apply(this, findViewById(R.id.walletRoot));
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.rgb(246, 246, 246));
        sessionManager = new SessionManager(this);
        // Returns before any view is bound, so none of the setup below runs without a session.
        if (!sessionManager.hasSession()) {
            openLogin();
            return;
        }
        bindViews();
        findViewById(R.id.walletBackButton).setOnClickListener(view -> finish());
        withdrawButton.setOnClickListener(view -> confirmWithdraw());

        GradientDrawable titleBarBackground = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xffffb8b6, 0xffffe4c7, 0xffb3e6f5});
        findViewById(R.id.walletTitleBar).setBackground(titleBarBackground);

        GradientDrawable recordsBackground = pill(0, 18);
        recordsBackground.setStroke(dp(1), 0xff353535);
        View recordsButton = findViewById(R.id.walletRecordsButton);
        recordsButton.setBackground(recordsBackground);
        recordsButton.setOnClickListener(view ->
                startActivity(new Intent(this, MineRecordsActivity.class)));

        findViewById(R.id.walletWechatRow).setOnClickListener(view -> {
            if (wallet != null && !wallet.wechatBound) startWechatBinding();
        });
        loadWallet();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see this WeChat return rather than the
        // launch intent.
        setIntent(intent);
        handleWechatTransferReturn(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            handleWechatTransferReturn(getIntent());
            return;
        }
        // Later resumes refetch the wallet, for example after coming back from records or WeChat
        // binding, so the balance and binding state are current.
        if (sessionManager != null && sessionManager.hasSession()) loadWallet();
    }

    private void handleWechatTransferReturn(Intent intent) {
        if (intent == null) {
            return;
        }
        String result = intent.getStringExtra(EXTRA_WECHAT_TRANSFER_RESULT);
        boolean authorizationPending = WechatTransferManager.isPendingWithdrawalAuthorization(this);
        // Nothing to do when there is neither result text nor a remembered pending authorization.
        if ((result == null || result.trim().isEmpty()) && !authorizationPending) {
            return;
        }
        if (result != null) {
            // Removing the extra stops the same result from being handled twice if this intent is
            // processed again.
            intent.removeExtra(EXTRA_WECHAT_TRANSFER_RESULT);
        }
        // A cancel is matched loosely: the text must contain the quoted key "result" and, ignoring
        // case, the word cancel, for example "result":"CANCEL". The pending authorization is then
        // dropped without asking the server.
        if (authorizationPending && result != null && result.contains("\"result\"")
                && result.toLowerCase(Locale.US).contains("cancel")) {
            WechatTransferManager.clearPendingAuthorization(this);
            Toast.makeText(this, "已取消免确认收款授权", Toast.LENGTH_LONG).show();
            loadWallet();
            return;
        }
        // Any other return with a pending authorization asks the server whether it took effect.
        // Without one, the return is taken as the end of a transfer and the wallet is only
        // refreshed.
        if (authorizationPending) {
            Toast.makeText(this, "已返回APP，正在确认免确认收款授权", Toast.LENGTH_LONG).show();
            syncAuthorizationAndContinue();
        } else {
            Toast.makeText(this, "已返回APP，正在刷新微信提现状态", Toast.LENGTH_LONG).show();
            loadWallet();
        }
    }

    private void syncAuthorizationAndContinue() {
        // Read before the request, so the amount is kept even though the callback may clear the
        // pending record before submitting it.
        double amount = WechatTransferManager.pendingAmount(this);
        ApiClient.getWechatAuthorizationStatus(sessionManager.getToken(),
                new ApiClient.Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject root) {
                        JSONObject data = root.optJSONObject("data");
                        boolean authorized = data != null && data.optBoolean("authorized", false);
                        // Prefers authorization_state and falls back to state. A missing data
                        // object gives "", which falls into the final else branch.
                        String state = data == null ? "" : data.optString(
                                "authorization_state", data.optString("state", ""));
                        // The pending record is cleared before submitting, so a later return
                        // cannot submit the same amount again.
                        if (authorized || "TAKING_EFFECT".equals(state)) {
                            WechatTransferManager.clearPendingAuthorization(WalletActivity.this);
                            Toast.makeText(WalletActivity.this, "免确认收款已开通，正在提交提现",
                                    Toast.LENGTH_LONG).show();
                            submitWithdraw(amount);
                        } else if ("WAIT_USER_CONFIRM".equals(state)) {
                            Toast.makeText(WalletActivity.this, "微信授权尚未确认，请完成授权后再返回",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            WechatTransferManager.clearPendingAuthorization(WalletActivity.this);
                            Toast.makeText(WalletActivity.this, "免确认收款授权未生效，请重新尝试",
                                    Toast.LENGTH_LONG).show();
                            loadWallet();
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Toast.makeText(WalletActivity.this, "授权状态查询失败：" + message,
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void bindViews() {
        cashPointsText = findViewById(R.id.walletCashPointsText);
        cashBalanceText = findViewById(R.id.walletBalanceText);
        pendingText = findViewById(R.id.walletPendingText);
        tierText = findViewById(R.id.walletTierText);
        bindStatusText = findViewById(R.id.walletWechatStatusText);
        amountInput = findViewById(R.id.withdrawAmountInput);
        withdrawButton = findViewById(R.id.withdrawButton);
        amountCards = findViewById(R.id.walletAmountCards);
        // Numeric keyboard that allows a decimal point but no sign, for yuan amounts such as
        // 12.50.
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    private void loadWallet() {
        // Disabled while the request runs; only renderWallet enables it again, so an error leaves
        // it disabled until a later successful load.
        withdrawButton.setEnabled(false);
        ApiClient.getWallet(sessionManager.getToken(), new ApiClient.Callback<ApiClient.WalletResult>() {
            @Override
            public void onSuccess(ApiClient.WalletResult data) {
                // The response can arrive after the screen has closed; views are not touched then.
                if (isFinishing() || isDestroyed()) return;
                // A change in withdraw count or next minimum means the tiers moved, so the earlier
                // card choice may be invalid and resets to the minimum card.
                if (wallet != null && (wallet.withdrawCount != data.withdrawCount
                        || wallet.nextMinWithdrawal != data.nextMinWithdrawal)) {
                    selectedOption = 0;
                }
                wallet = data;
                renderWallet();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(WalletActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void renderWallet() {
        cashPointsText.setText(String.format(Locale.CHINA, "%,d 收益积分", wallet.cashPoints));
        cashBalanceText.setText(String.format(Locale.CHINA, "约 ¥%.2f", wallet.balanceYuan));
        pendingText.setText(getString(R.string.wallet_pending_format, wallet.pendingWithdrawal));
        tierText.setText(getString(R.string.wallet_tier_format, wallet.withdrawTier, wallet.nextMinWithdrawal));
        if (!wallet.wechatBound) {
            bindStatusText.setText("微信账号：未绑定（点击这里绑定后可提现）");
        } else if (wallet.wechatNoConfirmAuthorized) {
            bindStatusText.setText("微信账号：已绑定 · 免确认收款已授权");
        } else {
            bindStatusText.setText("微信账号：已绑定 · 首次自动提现需授权一次");
        }
        bindStatusText.setTextColor(getColor(wallet.wechatBound ? R.color.primary_dark : R.color.warning_red));
        renderAmountChoices();
        TextView progress = findViewById(R.id.walletAdProgress);
        progress.setText("今日有效广告 " + wallet.todayRewardAds + "/5 条");
        // Withdrawal needs a bound WeChat account, at least five rewarded ads today, and a balance
        // that reaches the next minimum. The 0.0001 absorbs floating-point error, so a balance of
        // 0.2999999 against a minimum of 0.30 still passes.
        boolean canWithdraw = wallet.wechatBound
                && wallet.todayRewardAds >= 5
                && wallet.balanceYuan + 0.0001d >= wallet.nextMinWithdrawal;
        withdrawButton.setEnabled(canWithdraw);
        withdrawButton.setAlpha(canWithdraw ? 1f : 0.65f);
    }

    private void renderAmountChoices() {
        amountCards.removeAllViews();
        // While the withdraw count is 0 to 2, only the fixed minimum card is offered. After that,
        // the whole-balance card appears only when the balance exceeds the minimum by more than
        // 0.0001, so 5.00 against a 5.00 minimum shows no such card.
        boolean isFixed = wallet.withdrawCount < 3;
        boolean hasRemainder = !isFixed && wallet.balanceYuan > wallet.nextMinWithdrawal + 0.0001d;
        // Forces a valid selection: fixed mode always uses card 0, and card 1 falls back to 0 when
        // no whole-balance card is drawn.
        if (isFixed || (selectedOption == 1 && !hasRemainder)) selectedOption = 0;
        addAmountCard(0, String.format(Locale.CHINA, "%.2f 元", wallet.nextMinWithdrawal),
                isFixed ? "本次固定档" : "最低可提");
        if (hasRemainder) {
            addAmountCard(1, String.format(Locale.CHINA, "%.2f 元", wallet.balanceYuan), "全部余额");
        }
        if (!isFixed) addAmountCard(2, "其他金额", "手动输入");
        // In fixed mode the single card has weight 1, so an empty view of weight 2 fills the rest
        // and keeps the card at a third of the row, as in the three-card layout.
        if (isFixed) amountCards.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 2));
        amountInput.setVisibility(selectedOption == 2 ? View.VISIBLE : View.GONE);
        amountInput.setEnabled(selectedOption == 2);
        // Cards 0 and 1 write their amount into the hidden input in US format, so a dot is used
        // and confirmWithdraw's parseDouble reads it; 12.5 becomes "12.50".
        if (selectedOption != 2) {
            double value = selectedOption == 1 ? wallet.balanceYuan : wallet.nextMinWithdrawal;
            amountInput.setText(String.format(Locale.US, "%.2f", value));
        }
    }

    private void addAmountCard(int option, String main, String hint) {
        boolean selected = selectedOption == option;
        TextView card = new TextView(this);
        card.setGravity(Gravity.CENTER);
        card.setText(main + "\n" + hint);
        card.setTextSize(14);
        card.setTextColor(selected ? Color.WHITE : 0xffb82838);
        card.setBackground(pill(selected ? 0xffef3342 : 0xffffdadd, 9));
        card.setSelected(selected);
        card.setOnClickListener(view -> {
            // Redraws the whole row so the selection colours and input visibility update. Choosing
            // manual input also focuses the field and asks for the keyboard.
            selectedOption = option;
            renderAmountChoices();
            if (option == 2) {
                amountInput.requestFocus();
                amountInput.selectAll();
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (manager != null) manager.showSoftInput(amountInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // Width 0 with weight 1 splits the row equally among the cards.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(67), 1);
        params.setMargins(dp(3), dp(3), dp(3), dp(3));
        amountCards.addView(card, params);
    }

    private GradientDrawable pill(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private void startWechatBinding() {
        String error = WechatLoginManager.start(this);
        // start returns an empty string on success and a message otherwise; null is also treated
        // as success here.
        if (error != null && !error.isEmpty()) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "请在微信确认绑定", Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmWithdraw() {
        if (wallet == null) return;
        double amount;
        try {
            // Any parse failure, including empty text, shows the invalid-amount message.
            amount = Double.parseDouble(amountInput.getText().toString().trim());
        } catch (Exception error) {
            Toast.makeText(this, R.string.withdraw_amount_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // Uses the same 0.0001 tolerance as renderWallet, so an amount equal to the minimum is not
        // rejected by rounding.
        if (amount + 0.0001d < wallet.nextMinWithdrawal) {
            Toast.makeText(this, getString(R.string.withdraw_min_tip, wallet.nextMinWithdrawal), Toast.LENGTH_SHORT).show();
            return;
        }
        // parseDouble accepts "Infinity" and "NaN". NaN passes the minimum check above because its
        // comparison is false, so isFinite is what stops both.
        if (!Double.isFinite(amount) || amount > wallet.balanceYuan + 0.0001d) {
            Toast.makeText(this, "请输入可提现余额以内的金额", Toast.LENGTH_SHORT).show();
            return;
        }
        // The request is sent only from the dialog's confirm action; cancel does nothing.
        CommercialDialog.show(this, getString(R.string.confirm_withdraw_title),
                getString(R.string.confirm_withdraw_message, amount) + "\n\n提交后请留意微信到账通知。",
                getString(R.string.confirm_submit), getString(android.R.string.cancel), true,
                () -> submitWithdraw(amount), null);
    }

    private void submitWithdraw(double amount) {
        // Blocks duplicate submissions while the request is in flight; on success loadWallet
        // decides the button state again.
        withdrawButton.setEnabled(false);
        ApiClient.withdraw(sessionManager.getToken(), amount, DeviceIdProvider.getOrCreate(this),
                new ApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject root) {
                JSONObject data = root.optJSONObject("data");
                if (data == null) data = new JSONObject();
                String state = data.optString("wechat_state", "");
                // Authorization counts as required when the server flags it or reports
                // WAIT_USER_CONFIRM. WeChat is opened only if a package string came with it;
                // otherwise the response falls through to the state checks.
                boolean authorizationRequired = data.optBoolean("need_authorization", false)
                        || "WAIT_USER_CONFIRM".equals(data.optString("authorization_state", ""));
                String authorizationPackage = data.optString("authorization_package_info", "");
                if (authorizationRequired && !authorizationPackage.isEmpty()) {
                    String error = WechatTransferManager.openAuthorization(WalletActivity.this,
                            data.optString("mch_id", ""),
                            data.optString("appid", "YOUR_WECHAT_APP_ID"),
                            authorizationPackage, amount);
                    // An empty string means WeChat was opened, and the return is handled by
                    // handleWechatTransferReturn. Otherwise the button is enabled again for
                    // another try.
                    if (error.isEmpty()) {
                        Toast.makeText(WalletActivity.this,
                                "首次提现需授权一次，授权后以后自动到账无需逐笔确认",
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(WalletActivity.this, error, Toast.LENGTH_LONG).show();
                        withdrawButton.setEnabled(true);
                    }
                } else if ("SUCCESS".equals(state) || data.optInt("status", 0) == 1) {
                    Toast.makeText(WalletActivity.this, "微信打款成功", Toast.LENGTH_LONG).show();
                } else if ("ACCEPTED".equals(state) || "PROCESSING".equals(state)
                        || "TRANSFERING".equals(state) || "UNKNOWN".equals(state)) {
                    Toast.makeText(WalletActivity.this, "微信正在处理这笔提现，请稍后查看状态", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(WalletActivity.this, R.string.withdraw_submitted, Toast.LENGTH_LONG).show();
                }
                // Every success path refreshes the balance and pending amount, which also decides
                // the button state again.
                loadWallet();
            }

            @Override
            public void onError(String message) {
                withdrawButton.setEnabled(true);
                Toast.makeText(WalletActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private int dp(int value) {
        // Converts dp to pixels with the screen density and rounds; 67 dp at density 2.75 gives
        // 184.25, which becomes 184.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task keeps the user from navigating back into the wallet without a session.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
