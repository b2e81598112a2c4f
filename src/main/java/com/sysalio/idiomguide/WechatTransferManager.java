/*
 * Launches the WeChat merchant-transfer authorization page and records, in one private preferences
 * file, that an authorization is pending, where it came from (withdrawal or login) and the pending
 * amount, so the response handler can route the result. Both public entry points call
 * openAuthorizationInternal, which returns an empty string on success or a user-facing error
 * message. The pending state is written before the request is sent and cleared again if sending
 * fails or throws. A separate per-user flag records that the login-time prompt has already been
 * shown.
 */
package com.sysalio.idiomguide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class WechatTransferManager {
    /**
     * All keys live in this one file; clearPendingAuthorization removes only the three pending
     * keys, so per-user login prompt flags survive it.
     */
    private static final String PREFS = "wechat_transfer_flow";
    private static final String KEY_PENDING_AUTH = "pending_authorization";
    private static final String KEY_PENDING_AMOUNT = "pending_withdraw_amount";
    private static final String KEY_PENDING_SOURCE = "pending_authorization_source";
    /**
     * The full key is this prefix plus the trimmed user id, e.g. user "42" gives
     * "login_auth_prompted_user_42".
     */
    private static final String KEY_LOGIN_PROMPT_PREFIX = "login_auth_prompted_user_";
    private static final String SOURCE_WITHDRAWAL = "withdrawal";
    private static final String SOURCE_LOGIN = "login";

    private WechatTransferManager() {
    }

    /**
     * 拉起微信商家转账授权所需的微信最低 API 版本。
     */
    private static final int MIN_WX_SDK_VERSION = 671100211;

    /**
     * Withdrawal path: passes an empty user id, so no login prompt flag is ever set from here.
     */
    public static String openAuthorization(Activity activity,
                                           String mchId,
                                           String appId,
                                           String packageInfo,
                                           double pendingAmount) {
        return openAuthorizationInternal(activity, mchId, appId, packageInfo, pendingAmount, SOURCE_WITHDRAWAL, "");
    }

    /**
     * Login path: the stored amount is always 0.
     */
    public static String openAuthorizationAfterLogin(Activity activity,
                                                     String mchId,
                                                     String appId,
                                                     String packageInfo,
                                                     String userId) {
        return openAuthorizationInternal(activity, mchId, appId, packageInfo, 0, SOURCE_LOGIN, userId);
    }

    /**
     * Checks run in order and stop at the first failure: privacy consent comes first, so no WeChat
     * SDK object is created before the user has agreed, then blank merchant id, AppID and package
     * are rejected.
     */
    private static String openAuthorizationInternal(Activity activity,
                                                    String mchId,
                                                    String appId,
                                                    String packageInfo,
                                                    double pendingAmount,
                                                    String source,
                                                    String loginUserId) {
        if (!PrivacyManager.hasAcceptedPrivacy(activity)) {
            return "请先阅读并同意隐私政策";
        }
        if (mchId == null || mchId.trim().isEmpty()) {
            return "商户号为空，无法拉起微信授权";
        }
        if (appId == null || appId.trim().isEmpty()) {
            return "AppID为空，无法拉起微信授权";
        }
        if (packageInfo == null || packageInfo.trim().isEmpty()) {
            return "微信授权package为空";
        }

        IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, appId, true);
        wxApi.registerApp(appId);
        if (!wxApi.isWXAppInstalled()) {
            return "手机未安装微信";
        }
        if (wxApi.getWXAppSupportAPI() < MIN_WX_SDK_VERSION) {
            return "微信版本过低，请升级微信后再开通自动到账";
        }

        try {
            // Must happen before sendReq so the pending flag and source are already stored when
            // the response handler reads them through isPendingLoginAuthorization.
            rememberPendingAuthorization(activity, pendingAmount, source);

            WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
            req.businessType = "requestMerchantTransfer";
            // Each value is URL-encoded as UTF-8 so that "&" or "=" inside a value cannot split
            // the query, e.g. "a=b" becomes "a%3Db".
            req.query = "mchId=" + encode(mchId)
                    + "&appId=" + encode(appId)
                    + "&package=" + encode(packageInfo);

            boolean sent = wxApi.sendReq(req);
            // A false return means nothing was dispatched, so the pending state is removed to keep
            // a later, unrelated response from being routed by it.
            if (!sent) {
                clearPendingAuthorization(activity);
                return "未能拉起微信零钱自动到账授权页，请稍后重试";
            }
            // The prompt flag is set only after a successful send, so a failed launch can be
            // retried at the next login.
            if (SOURCE_LOGIN.equals(source) && loginUserId != null && !loginUserId.trim().isEmpty()) {
                markLoginAuthorizationPrompted(activity, loginUserId);
            }
            return "";
        } catch (Exception e) {
            clearPendingAuthorization(activity);
            return "拉起微信零钱自动到账授权失败：" + e.getMessage();
        }
    }

    public static boolean hasPendingAuthorization(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_PENDING_AUTH, false);
    }

    /**
     * Requires both the flag and a matching source; after clearPendingAuthorization the source
     * reads as "" and neither variant matches.
     */
    public static boolean isPendingLoginAuthorization(Context context) {
        return hasPendingAuthorization(context) && SOURCE_LOGIN.equals(pendingSource(context));
    }

    public static boolean isPendingWithdrawalAuthorization(Context context) {
        return hasPendingAuthorization(context) && SOURCE_WITHDRAWAL.equals(pendingSource(context));
    }

    public static String pendingSource(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PENDING_SOURCE, "");
    }

    /**
     * SharedPreferences has no double type, so the amount is stored as its raw IEEE bit pattern
     * and decoded back exactly; a missing key yields 0L, which decodes to 0.0.
     */
    public static double pendingAmount(Context context) {
        long bits = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_PENDING_AMOUNT, 0L);
        return Double.longBitsToDouble(bits);
    }

    public static void clearPendingAuthorization(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_PENDING_AUTH)
                .remove(KEY_PENDING_AMOUNT)
                .remove(KEY_PENDING_SOURCE)
                .apply();
    }

    /**
     * The id is trimmed, so " 42 " and "42" share one flag; a blank or null id always reads as not
     * prompted.
     */
    public static boolean wasLoginAuthorizationPrompted(Context context, String userId) {
        if (userId == null || userId.trim().isEmpty()) {
            return false;
        }
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_LOGIN_PROMPT_PREFIX + userId.trim(), false);
    }

    public static void markLoginAuthorizationPrompted(Context context, String userId) {
        if (userId == null || userId.trim().isEmpty()) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_LOGIN_PROMPT_PREFIX + userId.trim(), true)
                .apply();
    }

    /**
     * A null source is stored as "", matching the default pendingSource returns.
     */
    private static void rememberPendingAuthorization(Context context, double amount, String source) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        preferences.edit()
                .putBoolean(KEY_PENDING_AUTH, true)
                .putLong(KEY_PENDING_AMOUNT, Double.doubleToRawLongBits(amount))
                .putString(KEY_PENDING_SOURCE, source == null ? "" : source)
                .apply();
    }

    /**
     * Null becomes "", so a missing value yields an empty parameter instead of an exception.
     */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8.name());
    }
}
