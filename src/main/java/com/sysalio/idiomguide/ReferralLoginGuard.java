package com.sysalio.idiomguide;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Set after a referral or registration: the user must first sign in with the phone account, and
 * WeChat login opens only once WeChat is bound. Kept with the registered mobile in
 * SharedPreferences.
 */
public final class ReferralLoginGuard {
    private static final String PREFS = "idiom_guide_referral";
    private static final String KEY_REQUIRED = "account_login_required";
    private static final String KEY_MOBILE = "registered_mobile";

    private ReferralLoginGuard() {
    }

    public static void requireAccountLogin(Activity activity) {
        requireAccountLogin(activity, null);
    }

    /** A blank mobile keeps the one saved before. */
    public static void requireAccountLogin(Context context, String registeredMobile) {
        SharedPreferences.Editor editor = preferences(context).edit().putBoolean(KEY_REQUIRED, true);
        if (registeredMobile != null && !registeredMobile.trim().isEmpty()) {
            editor.putString(KEY_MOBILE, registeredMobile.trim());
        }
        editor.apply();
    }

    public static boolean isAccountLoginRequired(Context context) {
        return preferences(context).getBoolean(KEY_REQUIRED, false);
    }

    public static String getRegisteredMobile(Context context) {
        return preferences(context).getString(KEY_MOBILE, "");
    }

    public static void clear(Context context) {
        preferences(context).edit().clear().apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
