/*
 * Runs the login screen. On each incoming Intent it either routes straight to MainActivity or
 * builds a form for one of three flows: SMS code, account and password, or WeChat. Each login ends
 * in SessionManager.save. onCreate and onNewIntent apply the same routing. A registration return
 * forces password login and drops any session, a pending auto-authorization return is resolved
 * before any layout is set, and an existing session with no WeChat result opens MainActivity. The
 * flags smsLoginMode and smsCodeStep choose between the phone-entry, code-entry and password
 * layouts, and updateLoginMode must run after either flag changes. smsSending and
 * accountLoginPending stop requests from overlapping, and a WeChat-bound login may go through an
 * automatic-payout authorization offer before MainActivity opens.
 */
package com.sysalio.idiomguide;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;

import com.sysalio.quizreward.MainActivity;
import com.sysalio.quizreward.R;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
  /**
   * Intent extra keys. The WeChat code and error extras are consumed by handleWechatResult, and
   * the auto-authorization result is consumed by handlePostLoginAuthorizationReturn.
   */
  public static final String EXTRA_STARTUP_SPLASH_SHOWN = "startup_splash_shown";
  public static final String EXTRA_WECHAT_AUTO_AUTH_RESULT = "wechat_auto_auth_result";
  public static final String EXTRA_WECHAT_CODE = "wechat_code";
  public static final String EXTRA_WECHAT_ERROR = "wechat_error";

  private SessionManager sessionManager;
  private CheckBox agreementCheck;
  private TextView loginStatus;
  private TextView loginFeedback;
  private View wechatLoginButton;
  private TextView accountLoginButton;
  private View smsCodeRow;
  private View passwordRow;
  private EditText accountInput;
  private EditText passwordInput;
  private EditText captchaInput;
  private EditText inviteCodeInput;
  private View inviteCodeToggle;
  private View clearAccountButton;
  private TextView sendSmsButton;
  private TextView switchLoginModeButton;
  private TextView forgotPasswordButton;
  private TextView smsPageDescription;
  private View smsPageTitle;
  private View thirdPartyLogin;
  private View loginBrand;
  private View agreementRow;
  private View loginAlternateActions;
  private ImageButton passwordVisibilityButton;
  /**
   * Only the invite toggle sets this to true, and nothing resets it, so once expanded the invite
   * field stays open for the life of the activity.
   */
  private boolean inviteExpanded;
  /**
   * Non-null only while the 60-second resend cooldown runs. sendLoginSms pairs it with
   * smsCodeMobile to reopen the code page without sending another SMS.
   */
  private CountDownTimer smsCountDown;
  /**
   * Kept between 4 and 6 and recomputed on each successful send. The code input auto-submits when
   * its length reaches this value.
   */
  private int verificationDigits = 6;
  /**
   * True for SMS login, false for account and password login.
   */
  private boolean smsLoginMode = true;
  /**
   * True while the code-entry page is shown. It only has meaning when smsLoginMode is also true.
   */
  private boolean smsCodeStep;
  /**
   * Set while an SMS send request is in flight, so neither a second send nor a login can start.
   */
  private boolean smsSending;
  /**
   * Set while a login request is in flight. It is cleared only in the error callback.
   */
  private boolean accountLoginPending;
  /**
   * The number the last successful SMS went to, compared against the current input before the
   * cooldown page is reused.
   */
  private String smsCodeMobile = "";
  /**
   * True when the current Intent is a registration return or asks to force login. That forces
   * password mode and shows the registration status text.
   */
  private boolean accountRegistrationReturn = false;
  /**
   * registerForActivityResult has to run before the activity reaches STARTED, so the launcher is a
   * field initializer. A successful recovery switches to password mode and pre-fills the recovered
   * mobile.
   */
  private final ActivityResultLauncher<Intent> recoveryLauncher = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      result -> {
    // accountInput is null when onCreate left before setContentView, so there are no views to
    // fill.
    if (result.getResultCode() != RESULT_OK
        || result.getData() == null
        || accountInput == null) {
      return;
    }
    String mobile = result.getData().getStringExtra("recovery_mobile");
    if (mobile == null) {
      return;
    }
    // updateLoginMode clears the status text and changes the input type. That is why it runs
    // first, and the text and status are set only afterwards.
    smsLoginMode = false;
    smsCodeStep = false;
    updateLoginMode();
    accountInput.setText(mobile);
    accountInput.setSelection(mobile.length());
    passwordInput.setText("");
    setLoginStatus("密码已重置，请使用新密码登录");
  });

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sessionManager = new SessionManager(this);
    InviteLinkManager.captureFromIntent(this, getIntent());
    // Computed before any session check, because a registration return must clear an existing
    // session. It also switches the form to password mode.
    accountRegistrationReturn = shouldShowAccountLogin(getIntent());
    if (accountRegistrationReturn) {
      ReferralLoginGuard.requireAccountLogin(this, getRegisteredMobile(getIntent()));
    }
    // Drops the old session so the user logs in with the account they just registered.
    if (accountRegistrationReturn && sessionManager.hasSession()) {
      sessionManager.clear();
    }
    boolean privacyAccepted = PrivacyManager.hasAcceptedPrivacy(this);
    // The invite manager is only started once privacy consent exists. Otherwise the accept action
    // of the consent dialog starts it.
    if (privacyAccepted) {
      OpenInstallInviteManager.initializeAndCapture(this, getIntent(), this::refreshReferralLoginUi);
    }
    // A session without privacy consent is discarded.
    if (sessionManager.hasSession() && !privacyAccepted) {
      sessionManager.clear();
    }
    // Handled before the layout is set, so loginStatus stays null on this path. Several later
    // methods check loginStatus for that reason.
    if (sessionManager.hasSession() && isAutoAuthorizationReturn(getIntent())) {
      handlePostLoginAuthorizationReturn(getIntent());
      return;
    }
    boolean hasWechatLoginResult = getIntent().hasExtra(EXTRA_WECHAT_CODE)
        || getIntent().hasExtra(EXTRA_WECHAT_ERROR);
    // A pending WeChat code or error, or a forced account login, keeps the user here even with a
    // session, for example to bind WeChat to a phone account.
    if (sessionManager.hasSession()
        && !hasWechatLoginResult
        && !shouldShowAccountLogin(getIntent())) {
      openMain();
      return;
    }
    setContentView(R.layout.activity_login);
    ReferenceWindowStyle.apply(this, findViewById(R.id.loginRoot));
    agreementCheck = findViewById(R.id.agreementCheck);
    // Clears both the platform tint and the AppCompat tint, so the checkbox drawable keeps its own
    // colours. The cast relies on AppCompatActivity inflating CheckBox as AppCompatCheckBox.
    agreementCheck.setButtonTintList(null);
    ((androidx.appcompat.widget.AppCompatCheckBox) agreementCheck)
        .setSupportButtonTintList(null);
    wechatLoginButton = findViewById(R.id.wechatLoginButton);
    accountLoginButton = findViewById(R.id.accountLoginButton);
    smsCodeRow = findViewById(R.id.smsCodeRow);
    passwordRow = findViewById(R.id.passwordRow);
    accountInput = findViewById(R.id.accountInput);
    passwordInput = findViewById(R.id.passwordInput);
    captchaInput = findViewById(R.id.captchaInput);
    inviteCodeInput = findViewById(R.id.inviteCodeInput);
    sendSmsButton = findViewById(R.id.sendSmsButton);
    switchLoginModeButton = findViewById(R.id.switchLoginModeButton);
    forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
    passwordVisibilityButton = findViewById(R.id.passwordVisibilityButton);
    thirdPartyLogin = findViewById(R.id.thirdPartyLogin);
    loginBrand = findViewById(R.id.loginBrand);
    agreementRow = findViewById(R.id.agreementRow);
    loginAlternateActions = findViewById(R.id.loginAlternateActions);
    smsPageTitle = findViewById(R.id.smsPageTitle);
    smsPageDescription = findViewById(R.id.smsPageDescription);
    loginStatus = findViewById(R.id.loginStatusText);
    loginFeedback = findViewById(R.id.loginFeedbackText);
    inviteCodeToggle = findViewById(R.id.inviteCodeToggle);
    clearAccountButton = findViewById(R.id.loginClearAccount);
    agreementCheck.setOnCheckedChangeListener((button, checked) -> LoginFormUi.clearError(loginFeedback));
    String pendingInviteCode = InviteLinkManager.getPendingInviteCode(this);
    if (!pendingInviteCode.isEmpty()) {
      inviteCodeInput.setText(pendingInviteCode);
    }
    // The pending invite code may arrive late; retry filling it.
    inviteCodeInput.postDelayed(this::fillPendingInviteCode, 800);
    inviteCodeInput.postDelayed(this::fillPendingInviteCode, 2000);
    // A registration return always starts in password mode. Otherwise the saved mode is restored,
    // defaulting to SMS on a fresh start.
    smsLoginMode = !accountRegistrationReturn
        && (savedInstanceState == null || savedInstanceState.getBoolean("smsLoginMode", true));
    // Must come after every findViewById above, because updateLoginMode touches most of these
    // views.
    updateLoginMode();
    refreshReferralLoginUi();
    clearAccountButton.setOnClickListener(v -> {
      accountInput.setText("");
      LoginFormUi.focusInput(accountInput);
    });
    inviteCodeToggle.setOnClickListener(v -> {
      inviteExpanded = true;
      updateInviteCodeVisibility();
      LoginFormUi.focusInput(inviteCodeInput);
    });
    LoginFormUi.onTextEdited(accountInput, () -> {
      updateAccountControls();
      LoginFormUi.clearError(loginFeedback);
    });
    LoginFormUi.onTextEdited(inviteCodeInput, this::updateInviteCodeVisibility);
    LoginFormUi.onTextEdited(passwordInput, () -> {
      // Resets the red colour set by a wrong-password error as soon as the password is edited.
      passwordInput.setTextColor(Color.rgb(34, 37, 44));
      updateLoginAction();
      LoginFormUi.clearError(loginFeedback);
    });
    LoginFormUi.onTextEdited(captchaInput, () -> {
      if (!smsCodeStep) return;
      updateLoginAction();
      // Auto-submits once the code is complete. With 6 digits, the sixth keystroke calls
      // startAccountLogin, unless a resend is in flight.
      if (!smsSending && captchaInput.length() == verificationDigits) {
        startAccountLogin();
      }
    });
    accountInput.setOnEditorActionListener((view, action, event) -> {
      // In phone entry the keyboard's Done key sends the SMS. On other layouts the event is left
      // to default handling.
      if (action == EditorInfo.IME_ACTION_DONE && smsLoginMode && !smsCodeStep) {
        sendLoginSms(false);
        return true;
      }
      return false;
    });
    passwordInput.setOnEditorActionListener((view, action, event) -> {
      if (action != EditorInfo.IME_ACTION_DONE) return false;
      startAccountLogin();
      return true;
    });
    captchaInput.setOnEditorActionListener((view, action, event) -> {
      if (action != EditorInfo.IME_ACTION_DONE) return false;
      startAccountLogin();
      return true;
    });
    wechatLoginButton.setOnClickListener(v -> startWechatLogin());
    // One button serves both steps: in phone entry it requests the SMS, and otherwise it submits
    // the login.
    accountLoginButton.setOnClickListener(v -> {
      if (smsLoginMode && !smsCodeStep) {
        sendLoginSms(false);
      } else {
        startAccountLogin();
      }
    });
    // resend=true skips the cooldown shortcut, and it re-shows the code page only when the user is
    // already on it.
    sendSmsButton.setOnClickListener(v -> sendLoginSms(true));
    switchLoginModeButton.setOnClickListener(v -> {
      smsLoginMode = !smsLoginMode;
      smsCodeStep = false;
      updateLoginMode();
    });
    // Passes true while the text is masked, so each tap flips between hidden and shown.
    passwordVisibilityButton.setOnClickListener(v -> setPasswordVisible(
        passwordInput.getTransformationMethod() instanceof PasswordTransformationMethod));
    forgotPasswordButton.setOnClickListener(v -> openPasswordRecovery());
    findViewById(R.id.loginBack).setOnClickListener(v -> leaveLoginStep());
    findViewById(R.id.loginHelp).setOnClickListener(v -> showLoginHelp());
    // Back and the toolbar back button share leaveLoginStep. From the code page they return to
    // phone entry instead of closing the activity.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        leaveLoginStep();
      }
    });
    // Without consent, no WeChat result is processed yet. The dialog's accept action calls
    // handleWechatResult later.
    if (!privacyAccepted) {
      showFirstLaunchPrivacyDialog();
    } else {
      handleWechatResult(getIntent());
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Only the mode is saved. smsCodeStep is not, so a recreated activity comes back on phone
    // entry.
    outState.putBoolean("smsLoginMode", smsLoginMode);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored Intent so that later getIntent calls, such as the consent dialog's
    // accept action, see this one.
    setIntent(intent);
    InviteLinkManager.captureFromIntent(this, intent);
    accountRegistrationReturn = shouldShowAccountLogin(intent);
    if (accountRegistrationReturn) {
      ReferralLoginGuard.requireAccountLogin(this, getRegisteredMobile(intent));
    }
    if (accountRegistrationReturn && sessionManager != null && sessionManager.hasSession()) {
      sessionManager.clear();
    }
    // loginStatus is null when onCreate never set the layout, so there are no views whose mode
    // could change.
    if (accountRegistrationReturn && loginStatus != null) {
      smsLoginMode = false;
      smsCodeStep = false;
      updateLoginMode();
    }
    String pendingInviteCode = InviteLinkManager.getPendingInviteCode(this);
    if (inviteCodeInput != null && !pendingInviteCode.isEmpty()) {
      inviteCodeInput.setText(pendingInviteCode);
    }
    if (inviteCodeInput != null) {
      // A single delayed retry here, whereas onCreate schedules two.
      inviteCodeInput.postDelayed(this::fillPendingInviteCode, 800);
    }
    if (PrivacyManager.hasAcceptedPrivacy(this)) {
      OpenInstallInviteManager.captureWakeUp(this, intent, this::refreshReferralLoginUi);
    }
    refreshReferralLoginUi();
    if (sessionManager != null && sessionManager.hasSession() && isAutoAuthorizationReturn(intent)) {
      handlePostLoginAuthorizationReturn(intent);
      return;
    }
    boolean hasWechatLoginResult = intent.hasExtra(EXTRA_WECHAT_CODE)
        || intent.hasExtra(EXTRA_WECHAT_ERROR);
    if (sessionManager != null
        && sessionManager.hasSession()
        && !hasWechatLoginResult
        && !shouldShowAccountLogin(intent)) {
      openMain();
      return;
    }
    handleWechatResult(intent);
  }

  /**
   * True if WechatTransferManager has a pending login authorization recorded, or if the Intent
   * carries the auto-authorization result extra.
   */
  private boolean isAutoAuthorizationReturn(Intent intent) {
    return WechatTransferManager.isPendingLoginAuthorization(this)
        || (intent != null && intent.hasExtra(EXTRA_WECHAT_AUTO_AUTH_RESULT));
  }

  private boolean shouldShowAccountLogin(Intent intent) {
    if (intent == null) return false;
    if (intent.getBooleanExtra("force_login", false)) return true;
    Uri data = intent.getData();
    return Intent.ACTION_VIEW.equals(intent.getAction())
        && data != null
        && "idiomguide".equalsIgnoreCase(data.getScheme())
        && "1".equals(data.getQueryParameter("registered"));
  }

  /**
   * Rebuilt on each mode change because the registration hint is appended only in SMS mode. Each
   * indexOf finds its title because the titles are literals in the same text.
   */
  private void setupAgreementLinks() {
    String text = "我已阅读并同意《用户协议》《隐私政策》和《儿童隐私保护政策》。"
        + (smsLoginMode ? getString(R.string.fujuli_login_registration_hint) + "。" : "");
    SpannableString spannable = new SpannableString(text);
    int userStart = text.indexOf("《用户协议》");
    int privacyStart = text.indexOf("《隐私政策》");
    int childrenStart = text.indexOf("《儿童隐私保护政策》");
    spannable.setSpan(new ClickableSpan() {
      @Override public void onClick(View widget) { openLegal("agreement"); }
    }, userStart, userStart + "《用户协议》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ClickableSpan() {
      @Override public void onClick(View widget) { openLegal("privacy"); }
    }, privacyStart, privacyStart + "《隐私政策》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannable.setSpan(new ClickableSpan() {
      @Override public void onClick(View widget) { openLegal("children"); }
    }, childrenStart, childrenStart + "《儿童隐私保护政策》".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    TextView agreementText = findViewById(R.id.agreementText);
    agreementText.setText(spannable);
    // ClickableSpan only receives taps with LinkMovementMethod set. The transparent highlight
    // hides the pressed-link background.
    agreementText.setMovementMethod(LinkMovementMethod.getInstance());
    agreementText.setHighlightColor(Color.TRANSPARENT);
  }

  /**
   * Besides returning false, it shows the agreement error, so callers just return.
   */
  private boolean hasLoginAgreement() {
    if (agreementCheck.isChecked()) return true;
    LoginFormUi.showError(loginFeedback, "请阅读并勾选相关协议");
    return false;
  }

  private void showFirstLaunchPrivacyDialog() {
    // Accepting stores consent, starts invite capture and processes any WeChat result already in
    // the Intent. Declining calls finishAffinity, which closes every activity in this task.
    CommercialDialog.showWithLink(
        this,
        getString(R.string.privacy_consent_title),
        getString(R.string.privacy_consent_message),
        getString(R.string.agree_and_continue),
        getString(R.string.disagree_and_exit),
        getString(R.string.view_privacy_policy),
        false,
        () -> {
          PrivacyManager.acceptPrivacy(this);
          OpenInstallInviteManager.initializeAndCapture(this, getIntent(), this::refreshReferralLoginUi);
          handleWechatResult(getIntent());
        },
        () -> finishAffinity(),
        () -> openLegal("privacy")
    );
  }

  private void startWechatLogin() {
    // A referral that needs phone login first blocks WeChat login until a session exists. This is
    // checked before the agreement box, so its error wins.
    if (ReferralLoginGuard.isAccountLoginRequired(this) && !sessionManager.hasSession()) {
      LoginFormUi.showError(loginFeedback, "请先用手机号登录，再绑定微信");
      return;
    }
    if (!hasLoginAgreement()) return;
    // Starting WeChat login also records privacy consent. An empty string from
    // WechatLoginManager.start means the launch worked.
    PrivacyManager.acceptPrivacy(this);
    String error = WechatLoginManager.start(this);
    if (!error.isEmpty()) {
      LoginFormUi.showError(loginFeedback, UserMessage.friendly(error));
    } else {
      setLoginStatus(R.string.wechat_authorizing);
    }
  }

  /**
   * SMS mode needs a mobile of 1 followed by 10 digits and a 4–6 digit code. Password mode needs a
   * 6–20 character account of letters, digits or underscores, which an 11-digit mobile also
   * passes, and a 6–32 character password.
   */
  private void startAccountLogin() {
    if (accountLoginPending || smsSending || !hasLoginAgreement()) return;
    // The mode is captured here so the error callback judges the request by the mode it was sent
    // in, even if the user switches modes meanwhile.
    boolean sms = smsLoginMode;
    String account = accountInput.getText().toString().trim();
    // The code is trimmed but the password is not, so spaces count toward its 6–32 length.
    String secret = sms
        ? captchaInput.getText().toString().trim()
        : passwordInput.getText().toString();
    if (sms) {
      // Returns without a message when the code page isn't showing or the mobile is invalid. The
      // code-input auto-submit relies on that.
      if (!smsCodeStep || !account.matches("^1\\d{10}$")) return;
      if (!secret.matches("^\\d{4,6}$")) {
        LoginFormUi.showError(loginFeedback, "请输入4–6位短信验证码");
        return;
      }
    } else if (!account.matches("^[A-Za-z0-9_]{6,20}$")) {
      LoginFormUi.showError(loginFeedback, "请输入手机号或6–20位原账号");
      return;
    } else if (secret.length() < 6 || secret.length() > 32) {
      LoginFormUi.showError(loginFeedback, "请输入6–32位登录密码");
      return;
    }
    LoginFormUi.clearError(loginFeedback);
    LoginFormUi.hideKeyboard(accountLoginButton);
    PrivacyManager.acceptPrivacy(this);
    // Set before the request and cleared only in onError. On success the button stays disabled
    // while dialogs or openMain take over.
    accountLoginPending = true;
    updateLoginAction();
    setLoginStatus("正在登录…");
    ApiClient.Callback<ApiClient.LoginResult> callback = new ApiClient.Callback<ApiClient.LoginResult>() {
      @Override
      public void onSuccess(ApiClient.LoginResult data) {
        // After saving, a pending referral guard needs a WeChat binding. A bound account clears
        // the guard and goes on to the payout offer, and an unbound one is offered binding.
        sessionManager.save(data, false);
        InviteLinkManager.clearPendingInviteCode(LoginActivity.this);
        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
        if (ReferralLoginGuard.isAccountLoginRequired(LoginActivity.this)) {
          if (data.wechatBound) {
            ReferralLoginGuard.clear(LoginActivity.this);
            maybeOfferAutoArrivalAuthorization(data);
          } else {
            offerWechatBindingForReferralAccount(data);
          }
        } else {
          openMain();
        }
      }

      @Override
      public void onError(String message) {
        // Skips view updates once the activity is closing.
        if (isFinishing() || isDestroyed()) return;
        accountLoginPending = false;
        setLoginStatus("");
        updateLoginAction();
        String friendlyMessage = UserMessage.friendly(
            message == null || message.trim().isEmpty() ? "登录失败" : message);
        // Only a password-mode error whose message mentions both 密码 and 错误 turns the password text
        // red.
        if (!sms
            && friendlyMessage.contains("密码")
            && friendlyMessage.contains("错误")) {
          passwordInput.setTextColor(Color.rgb(212, 38, 57));
        }
        LoginFormUi.showError(loginFeedback, friendlyMessage);
      }
    };
    if (sms) {
      // The invite code is sent only with mobile login. Password login ignores it.
      ApiClient.loginMobile(account, secret, inviteCodeInput.getText().toString().trim(), callback);
    } else {
      ApiClient.loginPassword(account, secret, callback);
    }
  }

  /**
   * Also resets password masking, the status line and the feedback error. Callers that want a
   * status message must set it after calling this.
   */
  private void updateLoginMode() {
    loginBrand.setVisibility(smsCodeStep ? View.GONE : View.VISIBLE);
    int verificationVisibility = smsCodeStep ? View.VISIBLE : View.GONE;
    findViewById(R.id.loginSmsToolbarTitle).setVisibility(verificationVisibility);
    findViewById(R.id.smsPageLogo).setVisibility(verificationVisibility);
    smsPageTitle.setVisibility(verificationVisibility);
    smsPageDescription.setVisibility(smsCodeStep ? View.VISIBLE : View.GONE);
    smsCodeRow.setVisibility(smsCodeStep ? View.VISIBLE : View.GONE);
    findViewById(R.id.loginAccountRow).setVisibility(smsCodeStep ? View.GONE : View.VISIBLE);
    findViewById(R.id.loginHelp).setVisibility(smsCodeStep ? View.GONE : View.VISIBLE);
    updateInviteCodeVisibility();
    passwordRow.setVisibility(smsLoginMode ? View.GONE : View.VISIBLE);
    forgotPasswordButton.setVisibility(smsLoginMode ? View.GONE : View.VISIBLE);
    agreementRow.setVisibility(smsCodeStep ? View.GONE : View.VISIBLE);
    loginAlternateActions.setVisibility(smsCodeStep ? View.GONE : View.VISIBLE);
    updateThirdPartyLogin();
    accountInput.setHint(smsLoginMode
        ? "请输入手机号"
        : "请输入手机号或原账号");
    accountInput.setInputType(smsLoginMode
        ? InputType.TYPE_CLASS_PHONE
        : InputType.TYPE_CLASS_TEXT);
    switchLoginModeButton.setText(smsLoginMode
        ? R.string.fujuli_login_password
        : R.string.fujuli_login_sms);
    clearAccountButton.setVisibility(accountInput.length() > 0 ? View.VISIBLE : View.GONE);
    setupAgreementLinks();
    updateLoginAction();
    setPasswordVisible(false);
    setLoginStatus("");
    LoginFormUi.clearError(loginFeedback);
  }

  private void updateLoginAction() {
    // The "sending" label applies only on the phone-entry step. A resend from the code page
    // doesn't change the main button text.
    boolean sending = smsLoginMode && !smsCodeStep && smsSending;
    accountLoginButton.setEnabled(!sending && !accountLoginPending);
    if (smsCodeStep) {
      accountLoginButton.setText("确认验证码");
      int digits = captchaInput.length();
      // On the code page the confirm button appears from the 4th digit on and hides again while a
      // login is pending.
      accountLoginButton.setVisibility(digits >= 4 && !accountLoginPending
          ? View.VISIBLE : View.GONE);
      accountLoginButton.setActivated(false);
      return;
    }
    accountLoginButton.setText(sending
        ? "发送中…"
        : smsLoginMode ? "获取短信验证码" : "登录");
    accountLoginButton.setVisibility(View.VISIBLE);
    // Activated, not disabled, while the account is empty or, in password mode, the password is
    // empty. The button still accepts taps, and validation reports the problem.
    accountLoginButton.setActivated(accountInput.length() == 0
        || (!smsLoginMode && passwordInput.length() == 0));
  }

  private void updateAccountControls() {
    clearAccountButton.setVisibility(accountInput.length() > 0 ? View.VISIBLE : View.GONE);
    updateLoginAction();
  }

  /**
   * Shown only on SMS phone entry. With the field empty and not expanded, only the toggle shows,
   * and once text is present the field itself shows.
   */
  private void updateInviteCodeVisibility() {
    boolean visible = smsLoginMode && !smsCodeStep;
    boolean expanded = inviteExpanded || inviteCodeInput.length() > 0;
    inviteCodeInput.setVisibility(visible && expanded ? View.VISIBLE : View.GONE);
    inviteCodeToggle.setVisibility(visible && !expanded ? View.VISIBLE : View.GONE);
  }

  private void setLoginStatus(String status) {
    loginStatus.setText(status);
    // An empty string hides the status line entirely instead of leaving blank space.
    loginStatus.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private void setLoginStatus(int message) {
    setLoginStatus(getString(message));
  }

  private void setPasswordVisible(boolean visible) {
    // Swapping the transformation method loses the cursor, so the old end is restored.
    // getSelectionEnd returns -1 when there is no selection, and that case is skipped.
    int selection = passwordInput.getSelectionEnd();
    passwordInput.setTransformationMethod(
        visible ? null : PasswordTransformationMethod.getInstance());
    if (selection >= 0) passwordInput.setSelection(selection);
    passwordVisibilityButton.setContentDescription(getString(visible
        ? R.string.fujuli_login_hide_password
        : R.string.fujuli_login_show_password));
    passwordVisibilityButton.setImageResource(visible
        ? R.drawable.fujuli_login_eye
        : R.drawable.fujuli_login_eye_off);
  }

  private void showSmsCodePage(String mobile) {
    smsCodeStep = true;
    updateLoginMode();
    // Masks the middle digits: 13812345678 becomes 138****5678. It relies on the mobile already
    // having passed the 11-digit check.
    smsPageDescription.setText("验证码已发送至 +86 "
        + mobile.substring(0, 3)
        + "****"
        + mobile.substring(7));
    captchaInput.setText("");
    FujuliVerificationInput verificationInput =
        findViewById(R.id.loginVerificationCells);
    // Sizes the cell display to the digit count chosen for this send.
    verificationInput.setDigitCount(verificationDigits);
    LoginFormUi.focusInput(captchaInput);
    ((NestedScrollView) findViewById(R.id.loginRoot)).scrollTo(0, 0);
  }

  /**
   * Sends the login SMS for the mobile in the input, after the agreement and 11-digit checks,
   * unless a send or login is already running.
   */
  private void sendLoginSms(boolean resend) {
    if (smsSending || accountLoginPending || !hasLoginAgreement()) return;
    String mobile = accountInput.getText().toString().trim();
    if (!mobile.matches("^1\\d{10}$")) {
      LoginFormUi.showError(loginFeedback, "请输入正确的11位手机号");
      return;
    }
    // During the cooldown, going back and tapping the button again for the same number just
    // reopens the code page. A different number, or an explicit resend, sends again.
    if (!resend && smsCountDown != null && mobile.equals(smsCodeMobile)) {
      showSmsCodePage(mobile);
      return;
    }
    smsSending = true;
    updateLoginAction();
    sendSmsButton.setEnabled(false);
    sendSmsButton.setText("发送中…");
    // "mobilelogin" is the event name passed to the SMS endpoint for this login flow.
    ApiClient.sendSms(mobile, "mobilelogin", new ApiClient.Callback<JSONObject>() {
      @Override public void onSuccess(JSONObject root) {
        if (isFinishing() || isDestroyed()) return;
        smsSending = false;
        smsCodeMobile = mobile;
        updateLoginAction();
        startSmsCountDown();
        // Opens the code page only if the user is still in SMS mode on the same number. A resend
        // re-opens it only when the user is already on the code page.
        if (smsLoginMode
            && mobile.equals(accountInput.getText().toString().trim())
            && (!resend || smsCodeStep)) {
          JSONObject data = root == null ? null : root.optJSONObject("data");
          String testCode = data == null ? "" : data.optString("test_code", "").trim();
          int codeLength = data == null
              ? 6
              : data.optInt("code_length", 6);
          // A 4–6 digit test_code decides the length, so "1234" gives 4. Otherwise code_length is
          // clamped: 8 gives 6, 2 gives 4, and a missing value gives 6.
          verificationDigits = testCode.matches("^\\d{4,6}$")
              ? testCode.length()
              : Math.max(4, Math.min(6, codeLength));
          showSmsCodePage(mobile);
          if (!testCode.isEmpty()) {
            // Set after showSmsCodePage, because updateLoginMode inside it clears the status line.
            setLoginStatus("当前为测试模式，验证码：" + testCode);
          }
        }
      }

      @Override public void onError(String message) {
        if (isFinishing() || isDestroyed()) return;
        smsSending = false;
        updateLoginAction();
        sendSmsButton.setEnabled(true);
        sendSmsButton.setText("重新获取验证码");
        // The error is shown only while the user is still in SMS mode.
        if (smsLoginMode) {
          LoginFormUi.showError(loginFeedback,
              UserMessage.friendly(message == null ? "验证码发送失败" : message));
        }
      }
    });
  }

  /**
   * Backs out one step: from the code page to phone entry, clearing the entered code. Otherwise it
   * closes the activity.
   */
  private void leaveLoginStep() {
    if (smsCodeStep) {
      smsCodeStep = false;
      captchaInput.setText("");
      updateLoginMode();
      return;
    }
    finish();
  }

  private void showLoginHelp() {
    CommercialDialog.showWithLink(
        this,
        "登录帮助",
        "可使用注册手机号接收验证码，也可以使用原账号和密码登录。忘记密码时，可通过注册手机号重置。",
        "知道了",
        "",
        "查看隐私政策",
        true,
        null,
        null,
        () -> openLegal("privacy")
    );
  }

  private void openPasswordRecovery() {
    // Does nothing before privacy consent. The current account text is passed as a pre-fill, and
    // the result comes back through recoveryLauncher.
    if (!PrivacyManager.hasAcceptedPrivacy(this)) return;
    Intent recovery = new Intent(this, PasswordRecoveryActivity.class);
    recovery.putExtra("recovery_mobile", accountInput.getText().toString().trim());
    recoveryLauncher.launch(recovery);
  }

  private void fillPendingInviteCode() {
    // Never overwrites text the user has typed. It fills only an empty field and then reveals it.
    if (inviteCodeInput != null && inviteCodeInput.getText().toString().trim().isEmpty()) {
      String inviteCode = InviteLinkManager.getPendingInviteCode(this);
      if (!inviteCode.isEmpty()) {
        inviteCodeInput.setText(inviteCode);
        updateInviteCodeVisibility();
      }
    }
  }

  private void startSmsCountDown() {
    // Cancels any running countdown first, so a resend never leaves two timers writing to the
    // button.
    if (smsCountDown != null) smsCountDown.cancel();
    smsCountDown = new CountDownTimer(60_000, 1_000) {
      @Override public void onTick(long millisUntilFinished) {
        // Rounds up to whole seconds: the first tick at 60000 ms shows 60, and 58999 ms shows 59.
        sendSmsButton.setText(((millisUntilFinished + 999) / 1000) + "秒后重新获取验证码");
      }

      @Override public void onFinish() {
        sendSmsButton.setEnabled(true);
        sendSmsButton.setText("重新获取验证码");
        // Clearing the field ends the cooldown shortcut in sendLoginSms, so the next tap sends a
        // fresh SMS.
        smsCountDown = null;
      }
    }.start();
  }

  private void handleWechatResult(Intent intent) {
    // Needs both a built layout and privacy consent. An error extra takes precedence over any
    // code.
    if (intent == null || loginStatus == null) return;
    if (!PrivacyManager.hasAcceptedPrivacy(this)) return;
    String error = intent.getStringExtra(EXTRA_WECHAT_ERROR);
    if (error != null && !error.isEmpty()) {
      setLoginStatus(UserMessage.friendly(error));
      wechatLoginButton.setEnabled(true);
      return;
    }
    String code = intent.getStringExtra(EXTRA_WECHAT_CODE);
    if (code == null || code.isEmpty()) return;
    // Disables WeChat login while the code is exchanged. Each error path re-enables it.
    wechatLoginButton.setEnabled(false);
    setLoginStatus(R.string.wechat_server_login);
    ApiClient.Callback<ApiClient.LoginResult> callback = new ApiClient.Callback<ApiClient.LoginResult>() {
      @Override public void onSuccess(ApiClient.LoginResult data) {
        sessionManager.save(data, false);
        InviteLinkManager.clearPendingInviteCode(LoginActivity.this);
        // A WeChat-bound result satisfies the referral guard, so the guard is cleared.
        if (data.wechatBound && ReferralLoginGuard.isAccountLoginRequired(LoginActivity.this)) {
          ReferralLoginGuard.clear(LoginActivity.this);
        }
        // After an account merge, the dialog's button continues to the payout offer instead of
        // going there directly.
        if (data.accountMerged) {
          CommercialDialog.show(
              LoginActivity.this,
              "账号已同步",
              data.accountMergeMessage == null || data.accountMergeMessage.trim().isEmpty()
                  ? "手机号与微信账号已同步完成，原有余额和历史数据均已保留。"
                  : data.accountMergeMessage,
              "进入首页",
              "",
              false,
              () -> maybeOfferAutoArrivalAuthorization(data),
              null
          );
          return;
        }
        maybeOfferAutoArrivalAuthorization(data);
      }

      @Override public void onError(String message) {
        wechatLoginButton.setEnabled(true);
        String safeMessage = UserMessage.friendly(message == null || message.trim().isEmpty()
            ? "微信授权失败"
            : message);
        setLoginStatus(safeMessage);
        // For a failed binding with a phone session still active, both dialog buttons continue to
        // MainActivity.
        if (sessionManager.hasSession()) {
          CommercialDialog.show(
              LoginActivity.this,
              "账号绑定未完成",
              safeMessage + "\n\n当前手机号账号和已有数据不会被删除，可稍后再次绑定微信。",
              "继续使用手机号",
              "稍后处理",
              false,
              () -> openMain(),
              () -> openMain()
          );
        }
      }
    };
    // A session not yet bound to WeChat binds the code to that account. Otherwise the code logs
    // in, carrying any pending invite code.
    if (sessionManager.hasSession() && !sessionManager.isWechatBound()) {
      ApiClient.bindWechat(sessionManager.getToken(), code, callback);
    } else {
      String inviteCode = InviteLinkManager.getPendingInviteCode(this);
      ApiClient.loginWechat(code, inviteCode, callback);
    }
    // The code is single-use, so it is removed. A later call on the same Intent object then finds
    // nothing and returns early.
    intent.removeExtra(EXTRA_WECHAT_CODE);
  }

  private void updateThirdPartyLogin() {
    thirdPartyLogin.setVisibility(smsCodeStep ? View.GONE : View.VISIBLE);
  }

  private void refreshReferralLoginUi() {
    // Skipped when the layout was never set. The invite manager may call back before or after
    // onCreate builds the views.
    if (wechatLoginButton == null || loginStatus == null) return;
    boolean accountRequired = ReferralLoginGuard.isAccountLoginRequired(this);
    updateThirdPartyLogin();
    // Pre-fills the registered mobile only into an empty account field. A registration return also
    // switches to password mode before its status is set, since updateLoginMode clears the status.
    if (accountRequired && !smsCodeStep) {
      String mobile = ReferralLoginGuard.getRegisteredMobile(this);
      if (!mobile.isEmpty()
          && accountInput != null
          && accountInput.getText().toString().trim().isEmpty()) {
        accountInput.setText(mobile);
        accountInput.setSelection(accountInput.getText().length());
      }
      if (accountRegistrationReturn) {
        smsLoginMode = false;
        smsCodeStep = false;
        updateLoginMode();
        setLoginStatus("注册和邀请关系已保存，请先用刚注册的手机号登录；登录后可绑定微信");
      } else {
        setLoginStatus("检测到好友邀请，请先使用手机号登录；绑定微信后以后可直接微信登录");
      }
    }
  }

  /**
   * Reads the trimmed mobile query parameter from the Intent's data URI, or an empty string when
   * the Intent, URI or parameter is absent.
   */
  private String getRegisteredMobile(Intent intent) {
    if (intent == null) return "";
    Uri data = intent.getData();
    if (data == null) return "";
    String mobile = data.getQueryParameter("mobile");
    return mobile == null ? "" : mobile.trim();
  }

  private void offerWechatBindingForReferralAccount(ApiClient.LoginResult data) {
    if (isFinishing()) return;
    // Binding starts WeChat login while the phone session exists, so the returning code goes
    // through bindWechat. Declining keeps the referral guard and opens MainActivity.
    CommercialDialog.show(
        this,
        "绑定微信登录",
        "手机号账号已登录成功。绑定微信后，手机号与微信将使用同一账号，"
            + "原余额、邀请关系和历史数据均会保留。",
        "立即绑定",
        "稍后",
        false,
        () -> {
          String error = WechatLoginManager.start(this);
          if (!error.isEmpty()) {
            setLoginStatus(UserMessage.friendly(error));
          } else {
            setLoginStatus("请在微信完成授权，授权后会绑定到当前账号");
          }
        },
        () -> {
          Toast.makeText(this, "已保留手机号账号保护，绑定微信后才会开放微信登录",
              Toast.LENGTH_LONG).show();
          openMain();
        }
    );
  }

  /**
   * Offers automatic payout authorization at most once per user. It opens MainActivity directly
   * for unbound accounts, already-prompted users, an empty or failed status, or when the server
   * disables the after-login prompt.
   */
  private void maybeOfferAutoArrivalAuthorization(ApiClient.LoginResult data) {
    if (data == null || !data.wechatBound) {
      openMain();
      return;
    }
    // Uses the id in the login result, falling back to the id stored in the session.
    String userId = data.userId == null ? sessionManager.getUserId() : data.userId;
    if (WechatTransferManager.wasLoginAuthorizationPrompted(this, userId)) {
      openMain();
      return;
    }
    if (loginStatus != null) {
      setLoginStatus("正在检查微信零钱自动到账授权…");
    }
    ApiClient.getWechatAuthorizationStatus(sessionManager.getToken(), new ApiClient.Callback<JSONObject>() {
      @Override public void onSuccess(JSONObject root) {
        JSONObject auth = root == null ? null : root.optJSONObject("data");
        if (auth == null) {
          openMain();
          return;
        }
        // Authorized when the flag is true or the state is TAKING_EFFECT. The state comes from
        // authorization_state, falling back to state.
        boolean authorized = auth.optBoolean("authorized", false)
            || "TAKING_EFFECT".equalsIgnoreCase(auth.optString(
                "authorization_state", auth.optString("state", "")));
        boolean autoAuthorizeAfterLogin =
            auth.optBoolean("auto_authorize_after_login", true);
        if (!autoAuthorizeAfterLogin) {
          openMain();
          return;
        }
        if (authorized) {
          // An already authorized user is marked as prompted, so later logins skip the status
          // check.
          WechatTransferManager.markLoginAuthorizationPrompted(LoginActivity.this, userId);
          openMain();
          return;
        }
        showAutoArrivalDialog(userId);
      }

      @Override public void onError(String message) {
        openMain();
      }
    });
  }

  private void showAutoArrivalDialog(String userId) {
    if (isFinishing()) return;
    CommercialDialog.show(
        this,
        "开通微信零钱自动到账",
        "开通后，符合后台规则的小额微信提现可直接到账，无需每笔再到微信确认收款。\n\n"
            + "该授权只用于向你的微信零钱打款，不会扣款，也不会发起支付。",
        "立即开通",
        "稍后",
        false,
        () -> startAutoArrivalAuthorization(userId),
        () -> {
          // Choosing later also marks the user as prompted, so the dialog won't return on the next
          // login.
          WechatTransferManager.markLoginAuthorizationPrompted(this, userId);
          openMain();
        }
    );
  }

  /**
   * Requests authorization with the session token and device id. The outcome decides between
   * opening MainActivity now and handing off to WeChat for confirmation.
   */
  private void startAutoArrivalAuthorization(String userId) {
    if (loginStatus != null) setLoginStatus("正在申请微信零钱自动到账授权…");
    ApiClient.startWechatAuthorization(
        sessionManager.getToken(),
        DeviceIdProvider.getOrCreate(this),
        new ApiClient.Callback<JSONObject>() {
          @Override public void onSuccess(JSONObject root) {
            JSONObject auth = root == null ? null : root.optJSONObject("data");
            if (auth == null) {
              Toast.makeText(LoginActivity.this, "自动到账授权数据为空，稍后可在提现时再次开通", Toast.LENGTH_LONG).show();
              openMain();
              return;
            }
            boolean authorized = auth.optBoolean("authorized", false)
                || "TAKING_EFFECT".equalsIgnoreCase(auth.optString("authorization_state", ""));
            if (authorized) {
              WechatTransferManager.markLoginAuthorizationPrompted(LoginActivity.this, userId);
              Toast.makeText(LoginActivity.this, "微信零钱自动到账已开通", Toast.LENGTH_LONG).show();
              openMain();
              return;
            }
            String packageInfo = auth.optString("authorization_package_info", "");
            // The hand-off needs both a confirmation-pending signal and a non-empty package info.
            // Without them it reports failure and opens MainActivity.
            boolean needAuthorization = auth.optBoolean("need_authorization", false)
                || "WAIT_USER_CONFIRM".equalsIgnoreCase(auth.optString("authorization_state", ""));
            if (needAuthorization && !packageInfo.isEmpty()) {
              String openError = WechatTransferManager.openAuthorizationAfterLogin(
                  LoginActivity.this,
                  auth.optString("mch_id", ""),
                  auth.optString("appid", "YOUR_WECHAT_APP_ID"),
                  packageInfo,
                  userId
              );
              // An empty string means the hand-off opened. The activity then stays open, and the
              // result returns through onNewIntent as an auto-authorization return.
              if (!openError.isEmpty()) {
                Toast.makeText(LoginActivity.this, openError, Toast.LENGTH_LONG).show();
                openMain();
              } else if (loginStatus != null) {
                setLoginStatus("请在微信确认开通自动到账");
              }
              return;
            }
            Toast.makeText(LoginActivity.this, "暂时无法拉起自动到账授权，稍后可在提现时再次开通", Toast.LENGTH_LONG).show();
            openMain();
          }

          @Override public void onError(String message) {
            Toast.makeText(LoginActivity.this, "自动到账授权暂不可用：" + message, Toast.LENGTH_LONG).show();
            openMain();
          }
        }
    );
  }

  private void handlePostLoginAuthorizationReturn(Intent intent) {
    String result = intent == null ? "" : intent.getStringExtra(EXTRA_WECHAT_AUTO_AUTH_RESULT);
    if (intent != null) intent.removeExtra(EXTRA_WECHAT_AUTO_AUTH_RESULT);
    if (result == null) result = "";
    // Any result containing "cancel", compared after lowercasing with Locale.US, counts as
    // cancelled. "USER_CANCEL" is an example.
    if (result.toLowerCase(java.util.Locale.US).contains("cancel")) {
      WechatTransferManager.clearPendingAuthorization(this);
      Toast.makeText(this, "已跳过自动到账授权，提现时仍可再次开通", Toast.LENGTH_LONG).show();
      openMain();
      return;
    }
    ApiClient.getWechatAuthorizationStatus(sessionManager.getToken(), new ApiClient.Callback<JSONObject>() {
      @Override public void onSuccess(JSONObject root) {
        JSONObject auth = root == null ? null : root.optJSONObject("data");
        boolean authorized = auth != null && (auth.optBoolean("authorized", false)
            || "TAKING_EFFECT".equalsIgnoreCase(auth.optString(
                "authorization_state", auth.optString("state", ""))));
        // The pending flag is cleared on success and on error alike, so isAutoAuthorizationReturn
        // stops matching on later launches.
        WechatTransferManager.clearPendingAuthorization(LoginActivity.this);
        Toast.makeText(LoginActivity.this,
            authorized ? "微信零钱自动到账已开通" : "授权暂未生效，提现时可再次开通",
            Toast.LENGTH_LONG).show();
        openMain();
      }

      @Override public void onError(String message) {
        WechatTransferManager.clearPendingAuthorization(LoginActivity.this);
        openMain();
      }
    });
  }

  private void openMain() {
    launchMain();
  }

  private void launchMain() {
    Intent intent = new Intent(this, MainActivity.class);
    // NEW_TASK with CLEAR_TASK empties the task before MainActivity starts, so Back cannot return
    // to this screen.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
  }

  private void openLegal(String type) {
    Intent intent = new Intent(this, LegalActivity.class);
    // The type is one of agreement, privacy or children, matching the link that was tapped.
    intent.putExtra("type", type);
    startActivity(intent);
  }

  @Override
  protected void onDestroy() {
    // Stops the countdown so its ticks don't write to the button after the activity is destroyed.
    if (smsCountDown != null) smsCountDown.cancel();
    super.onDestroy();
  }
}
