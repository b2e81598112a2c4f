/*
 * Starts a WeChat sign-in request and ties its reply to a one-time random state value. start
 * checks privacy consent and that WeChat is installed, stores a fresh state in private
 * preferences, then sends the auth request. It returns "" on success or a user message otherwise.
 * validateAndClearState compares the state in the reply with the stored one and removes the stored
 * value whether or not they match.
 */
package com.sysalio.idiomguide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.SecureRandom;

public final class WechatLoginManager {
    private static final String PREFS = "wechat_auth_state";
    private static final String KEY_EXPECTED_STATE = "expected_state";
    private static final SecureRandom RANDOM = new SecureRandom();

    private WechatLoginManager() {}

    public static String start(Activity activity) {
        if (!PrivacyManager.hasAcceptedPrivacy(activity)) {
            return "请先阅读并同意用户协议、隐私政策和儿童隐私保护政策";
        }
        if ("YOUR_WECHAT_APP_ID".trim().isEmpty()) {
            return "微信登录配置尚未完成";
        }
        IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        if (!api.isWXAppInstalled()) return "手机未安装微信";

        // Stored before sending so the reply can be checked; cleared again if sending fails, so no
        // stale value remains.
        String state = createState();
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_EXPECTED_STATE, state)
                .apply();

        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = state;
        boolean sent = api.sendReq(request);
        if (!sent) {
            clearState(activity);
            return "未能拉起微信授权，请确认微信已登录后重试";
        }
        return "";
    }

    public static boolean validateAndClearState(Context context, String returnedState) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Read, then cleared before comparing, so each stored state can match at most one reply; a
        // missing or empty stored value never matches.
        String expected = preferences.getString(KEY_EXPECTED_STATE, "");
        clearState(context);
        return expected != null
                && !expected.isEmpty()
                && returnedState != null
                && expected.equals(returnedState);
    }

    public static void clearState(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_EXPECTED_STATE)
                .apply();
    }

    private static String createState() {
        // The 18 random bytes become 36 lowercase hex characters after the prefix, two per byte; &
        // 0xff stops negative bytes from printing sign-extended.
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        StringBuilder state = new StringBuilder("idiomguide_");
        for (byte value : bytes) state.append(String.format("%02x", value & 0xff));
        return state.toString();
    }
}
