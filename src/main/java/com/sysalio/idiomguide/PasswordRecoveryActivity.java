/*
 * Runs a three-step password reset: send an SMS code to a mobile number, verify the code, then
 * submit a new password. The single submit button, the keyboard Done actions and the back handling
 * all dispatch on the current Step. showStep rebuilds the visible views and clears busy, and each
 * step's server callback advances to the next step through showStep. smsMobile is fixed only when
 * a send succeeds, and verifiedCode only when a check succeeds; resetPassword sends both, then
 * returns RESULT_OK with the mobile. The busy flag blocks a second request and back navigation
 * while one is in flight. A 60-second CountDownTimer controls when resending is allowed.
 */
package com.sysalio.idiomguide;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.sysalio.quizreward.R;

import org.json.JSONObject;

public final class PasswordRecoveryActivity extends AppCompatActivity {
    /**
     * Used both ways: a valid number in the launching intent prefills the field, and the result
     * intent carries the reset mobile back to the caller.
     */
    static final String EXTRA_MOBILE = "recovery_mobile";

    private enum Step {
        MOBILE,
        CODE,
        PASSWORD
    }

    private EditText mobileInput;
    private EditText codeInput;
    private EditText passwordInput;
    private View passwordRow;
    private ImageButton passwordVisibility;
    private TextView title;
    private TextView description;
    private View clearMobile;
    private TextView otpDescription;
    private TextView status;
    private TextView submit;
    private TextView resend;
    private CountDownTimer countdown;
    /**
     * The MOBILE, CODE, PASSWORD order is fixed; forward moves happen only in request callbacks,
     * and previousStep walks it backwards.
     */
    private Step step = Step.MOBILE;
    private boolean busy;
    /**
     * Holds the number the last SMS was sent to, always 11 digits once set. The CODE step masks it
     * with substring(0, 3) and substring(7).
     */
    private String smsMobile = "";
    private String verifiedCode = "";
    /**
     * Code length that triggers automatic verification; sendCode recomputes it within 4–6 for each
     * SMS sent.
     */
    private int verificationDigits = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);
        ReferenceWindowStyle.apply(this, findViewById(R.id.recoveryRoot));

        mobileInput = findViewById(R.id.recoveryMobile);
        codeInput = findViewById(R.id.recoveryCode);
        passwordInput = findViewById(R.id.recoveryPassword);
        passwordRow = findViewById(R.id.recoveryPasswordRow);
        passwordVisibility = findViewById(R.id.recoveryPasswordVisibility);
        title = findViewById(R.id.recoveryTitle);
        description = findViewById(R.id.recoveryDescription);
        clearMobile = findViewById(R.id.recoveryClearMobile);
        otpDescription = findViewById(R.id.recoveryOtpDescription);
        status = findViewById(R.id.recoveryStatus);
        submit = findViewById(R.id.recoverySubmit);
        resend = findViewById(R.id.recoverySendCode);

        String prefilledMobile = getIntent().getStringExtra(EXTRA_MOBILE);
        // Prefill is accepted only for 11 digits starting with 1, e.g. 13812345678; anything else
        // leaves the field empty.
        if (prefilledMobile != null && prefilledMobile.matches("^1\\d{10}$")) {
            mobileInput.setText(prefilledMobile);
            mobileInput.setSelection(prefilledMobile.length());
        }

        submit.setOnClickListener(v -> {
            switch (step) {
                case MOBILE:
                    sendCode(false);
                    break;
                case CODE:
                    verifyCode();
                    break;
                case PASSWORD:
                    resetPassword();
                    break;
            }
        });
        resend.setOnClickListener(v -> sendCode(true));
        // Passes true when the field is currently masked, so each tap toggles visibility.
        passwordVisibility.setOnClickListener(v -> setPasswordVisible(
                passwordInput.getTransformationMethod() instanceof PasswordTransformationMethod));
        findViewById(R.id.recoveryBack).setOnClickListener(v -> previousStep());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                previousStep();
            }
        });
        // Called before the text watchers are attached, so the initial updateSubmit runs without
        // them firing.
        showStep(Step.MOBILE);

        clearMobile.setOnClickListener(v -> {
            mobileInput.setText("");
            LoginFormUi.focusInput(mobileInput);
        });

        LoginFormUi.onTextEdited(mobileInput, () -> {
            clearMobile.setVisibility(mobileInput.length() > 0 ? View.VISIBLE : View.GONE);
            updateSubmit();
            LoginFormUi.clearError(status);
        });
        LoginFormUi.onTextEdited(codeInput, () -> {
            if (step != Step.CODE) return;
            updateSubmit();
            // Auto-submits as soon as the expected digit count is typed. For example, with a
            // 4-digit code the fourth digit calls verifyCode with no tap needed.
            if (!busy && codeInput.length() == verificationDigits) verifyCode();
        });
        LoginFormUi.onTextEdited(passwordInput, () -> {
            updateSubmit();
            LoginFormUi.clearError(status);
        });
        mobileInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            sendCode(false);
            return true;
        });
        codeInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            verifyCode();
            return true;
        });
        passwordInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            resetPassword();
            return true;
        });
    }

    private void showStep(Step nextStep) {
        step = nextStep;
        findViewById(R.id.recoveryMobileRow).setVisibility(step == Step.MOBILE ? View.VISIBLE : View.GONE);
        clearMobile.setVisibility(mobileInput.length() > 0 ? View.VISIBLE : View.GONE);
        description.setVisibility(step == Step.CODE ? View.GONE : View.VISIBLE);
        otpDescription.setVisibility(step == Step.CODE ? View.VISIBLE : View.GONE);
        findViewById(R.id.recoveryVerificationCells)
                .setVisibility(step == Step.CODE ? View.VISIBLE : View.GONE);
        resend.setVisibility(step == Step.CODE ? View.VISIBLE : View.GONE);
        passwordRow.setVisibility(step == Step.PASSWORD ? View.VISIBLE : View.GONE);
        findViewById(R.id.recoveryCodeLogo)
                .setVisibility(step == Step.CODE ? View.VISIBLE : View.GONE);
        title.setGravity(step == Step.CODE ? Gravity.CENTER : Gravity.START);
        // Sizes are in sp, the TextView default unit.
        title.setTextSize(step == Step.CODE ? 22 : 17);
        setPasswordVisible(false);
        LoginFormUi.clearError(status);
        // Clearing busy here is what releases the lock after a successful send or verify, since
        // those callbacks never call setBusy(false).
        busy = false;

        switch (step) {
            case MOBILE:
                title.setText("请输入您的账号");
                description.setText("请填写注册手机号，完成短信验证后即可重置登录密码。");
                submit.setText("获取验证码");
                break;
            case CODE:
                title.setText("请输入验证码");
                // e.g. 13812345678 shows as 138****5678.
                otpDescription.setText("已发送至 +86 " + smsMobile.substring(0, 3)
                        + "****" + smsMobile.substring(7));
                submit.setText("确认验证码");
                // Resend stays disabled while a countdown from an earlier send is still running.
                resend.setEnabled(countdown == null);
                if (countdown == null) resend.setText("重新获取验证码");
                break;
            case PASSWORD:
                title.setText("请设置新的登录密码");
                description.setText("请设置 6–32 位登录密码，不能包含空格。");
                submit.setText("完成");
                break;
        }
        updateSubmit();
    }

    private void sendCode(boolean isResend) {
        if (busy) return;
        // A resend reuses smsMobile rather than the field, which is hidden in the CODE step.
        String mobile = isResend ? smsMobile : mobileInput.getText().toString().trim();
        if (!mobile.matches("^1\\d{10}$")) {
            LoginFormUi.showError(status, "请输入正确的11位手机号");
            return;
        }
        // Going back to the number and resubmitting the same number within 60 seconds skips a new
        // SMS and returns to code entry.
        if (!isResend && countdown != null && mobile.equals(smsMobile)) {
            showStep(Step.CODE);
            LoginFormUi.focusInput(codeInput);
            return;
        }
        setBusy(true);
        resend.setEnabled(false);
        ApiClient.sendSms(mobile, "resetpwd", new ApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                // The isClosing checks drop responses that arrive after finish or destroy, so
                // views are not touched then.
                if (isClosing()) return;
                smsMobile = mobile;
                JSONObject response = data == null ? null : data.optJSONObject("data");
                String testCode = response == null ? "" : response.optString("test_code", "").trim();
                // Defaults to 6 when data or code_length is absent.
                int configuredLength = response == null ? 6 : response.optInt("code_length", 6);
                // A 4–6 digit test_code sets the length directly; otherwise code_length is clamped
                // to 4–6, so 8 becomes 6 and 2 becomes 4.
                verificationDigits = testCode.matches("^\\d{4,6}$")
                        ? testCode.length()
                        : Math.max(4, Math.min(6, configuredLength));
                FujuliVerificationInput cells = findViewById(R.id.recoveryVerificationCells);
                cells.setDigitCount(verificationDigits);
                codeInput.setText("");
                startCountdown();
                showStep(Step.CODE);
                LoginFormUi.focusInput(codeInput);
            }

            @Override
            public void onError(String message) {
                if (isClosing()) return;
                setBusy(false);
                resend.setEnabled(countdown == null);
                LoginFormUi.showError(status, UserMessage.friendly(message));
            }
        });
    }

    private void verifyCode() {
        if (busy || step != Step.CODE) return;
        String code = codeInput.getText().toString().trim();
        // Manual submit accepts any 4–6 digits, even when fewer than verificationDigits have been
        // entered.
        if (!code.matches("^\\d{4,6}$")) {
            LoginFormUi.showError(status, "请输入4–6位短信验证码");
            return;
        }
        setBusy(true);
        resend.setEnabled(false);
        ApiClient.checkPasswordRecoverySms(smsMobile, code, new ApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                if (isClosing()) return;
                // The checked code is kept for resetPassword, which sends it again with the new
                // password.
                verifiedCode = code;
                showStep(Step.PASSWORD);
                LoginFormUi.focusInput(passwordInput);
            }

            @Override
            public void onError(String message) {
                if (isClosing()) return;
                setBusy(false);
                resend.setEnabled(countdown == null);
                LoginFormUi.showError(status, UserMessage.friendly(message));
            }
        });
    }

    private void resetPassword() {
        if (busy || step != Step.PASSWORD) return;
        String password = passwordInput.getText().toString();
        // matches requires the whole string to be 6–32 non-whitespace characters; the password is
        // not trimmed, so a leading space fails.
        if (!password.matches("\\S{6,32}")) {
            LoginFormUi.showError(status, "新密码应为6–32位，且不能包含空格");
            return;
        }
        LoginFormUi.hideKeyboard(passwordInput);
        setBusy(true);
        ApiClient.resetPassword(smsMobile, verifiedCode, password, new ApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                if (isClosing()) return;
                Intent result = new Intent().putExtra(EXTRA_MOBILE, smsMobile);
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onError(String message) {
                if (isClosing()) return;
                setBusy(false);
                LoginFormUi.showError(status, UserMessage.friendly(message));
            }
        });
    }

    private void previousStep() {
        // While a request is running, both the back arrow and system back are ignored.
        if (busy) return;
        switch (step) {
            case MOBILE:
                finish();
                break;
            case CODE:
                codeInput.setText("");
                showStep(Step.MOBILE);
                break;
            case PASSWORD:
                // Dropping the verified code means returning to PASSWORD needs a fresh successful
                // check.
                verifiedCode = "";
                passwordInput.setText("");
                showStep(Step.CODE);
                break;
        }
    }

    private void setPasswordVisible(boolean visible) {
        // Reads the caret before the transformation change and puts it back afterwards. The value
        // is -1 when the field has no selection, which the guard skips.
        int selection = passwordInput.getSelectionEnd();
        passwordInput.setTransformationMethod(visible
                ? null
                : PasswordTransformationMethod.getInstance());
        if (selection >= 0) passwordInput.setSelection(selection);
        passwordVisibility.setContentDescription(getString(visible
                ? R.string.fujuli_login_hide_password
                : R.string.fujuli_login_show_password));
        passwordVisibility.setImageResource(visible
                ? R.drawable.fujuli_login_eye
                : R.drawable.fujuli_login_eye_off);
    }

    private void setBusy(boolean value) {
        busy = value;
        if (value) LoginFormUi.clearError(status);
        updateSubmit();
    }

    private void updateSubmit() {
        boolean valid;
        switch (step) {
            case MOBILE:
                valid = mobileInput.getText().toString().trim().matches("^1\\d{10}$");
                break;
            case CODE:
                // In the CODE step the submit button is hidden until at least 4 digits exist, and
                // is then enabled like the others.
                valid = codeInput.length() >= 4;
                break;
            // The default branch covers PASSWORD with the same rule resetPassword enforces.
            default:
                valid = passwordInput.getText().toString().matches("\\S{6,32}");
        }
        submit.setEnabled(valid && !busy);
        submit.setVisibility(step == Step.CODE && !valid ? View.GONE : View.VISIBLE);
    }

    private boolean isClosing() {
        return isFinishing() || isDestroyed();
    }

    private void startCountdown() {
        if (countdown != null) countdown.cancel();
        countdown = new CountDownTimer(60_000, 1_000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 999 rounds up, so 59 400 ms remaining shows 60 and 1 000 ms shows 1.
                resend.setText((millisUntilFinished + 999) / 1_000 + "秒后重新获取验证码");
            }

            @Override
            public void onFinish() {
                // A null countdown is the "not running" signal read by sendCode, showStep and the
                // error callbacks.
                countdown = null;
                resend.setText("重新获取验证码");
                resend.setEnabled(!busy);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks from updating views after destroy.
        if (countdown != null) countdown.cancel();
        super.onDestroy();
    }
}
