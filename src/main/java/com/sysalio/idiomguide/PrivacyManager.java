/*
 * Stores privacy consent and the personalized-ads choice in one private SharedPreferences file.
 * Consent counts only when the accepted flag is true and the stored version equals
 * CURRENT_PRIVACY_VERSION, so changing that constant invalidates every earlier acceptance until
 * acceptPrivacy runs again. The ad choice is pushed to GdtPrivacyBridge, but only after consent.
 */
package com.sysalio.idiomguide;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrivacyManager {
    private static final String PREFS = "idiom_guide_prefs";
    private static final String KEY_PRIVACY_ACCEPTED = "privacy_accepted";
    private static final String KEY_PRIVACY_VERSION = "privacy_version";
    private static final String KEY_PERSONALIZED_ADS = "personalized_ads_enabled";
    private static final int CURRENT_PRIVACY_VERSION = 20260907;

    private PrivacyManager() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasAcceptedPrivacy(Context context) {
        SharedPreferences prefs = preferences(context);
        // A missing version reads as 0, which never equals the constant.
        return prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false)
                && prefs.getInt(KEY_PRIVACY_VERSION, 0) == CURRENT_PRIVACY_VERSION;
    }

    public static void acceptPrivacy(Context context) {
        preferences(context)
                .edit()
                .putBoolean(KEY_PRIVACY_ACCEPTED, true)
                .putInt(KEY_PRIVACY_VERSION, CURRENT_PRIVACY_VERSION)
                .apply();
    }

    public static boolean isPersonalizedAdsEnabled(Context context) {
        // Unset means enabled, and resetAccountPreferences restores the same true value.
        return preferences(context).getBoolean(KEY_PERSONALIZED_ADS, true);
    }

    public static void setPersonalizedAdsEnabled(Context context, boolean enabled) {
        preferences(context)
                .edit()
                .putBoolean(KEY_PERSONALIZED_ADS, enabled)
                .apply();
        applyPersonalizedAdSetting(context);
    }

    public static void resetAccountPreferences(Context context) {
        preferences(context)
                .edit()
                .putBoolean(KEY_PERSONALIZED_ADS, true)
                .apply();
        applyPersonalizedAdSetting(context);
    }

    public static void applyPersonalizedAdSetting(Context context) {
        // Before consent the preference is saved but not pushed, and nothing is queued to push it
        // later.
        if (!hasAcceptedPrivacy(context)) return;
        GdtPrivacyBridge.apply(isPersonalizedAdsEnabled(context));
    }
}
