package com.sysalio.idiomguide;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in account: token, user id, nickname, avatar and whether WeChat is bound, kept in
 * SharedPreferences.
 */
public final class SessionManager {
    private static final String PREFS = "idiom_guide_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_WECHAT_BOUND = "wechat_bound";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean hasSession() {
        String token = getToken();
        return token != null && !token.isEmpty();
    }

    /** Stores a login; every caller passes false for the flag, which nothing reads. */
    public void save(ApiClient.LoginResult data, boolean deviceLogin) {
        prefs.edit()
                .putString(KEY_TOKEN, data.token)
                .putString(KEY_USER_ID, data.userId)
                .putString(KEY_NICKNAME, data.nickname)
                .putString(KEY_AVATAR, data.avatar)
                .putBoolean(KEY_WECHAT_BOUND, data.wechatBound)
                .apply();
    }

    public void updateProfile(String nickname, String avatar) {
        prefs.edit().putString(KEY_NICKNAME, nickname).putString(KEY_AVATAR, avatar).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    public String getToken() {
        return prefs.getString(KEY_TOKEN, null);
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, "");
    }

    public String getNickname() {
        return prefs.getString(KEY_NICKNAME, "");
    }

    public String getAvatar() {
        return prefs.getString(KEY_AVATAR, "");
    }

    public boolean isWechatBound() {
        return prefs.getBoolean(KEY_WECHAT_BOUND, false);
    }
}
