/*
 * Captures invite codes from deep-link intents and keeps one as a pending code in private
 * preferences until cleared. Every code is trimmed and upper-cased, then must match `CY` plus six
 * uppercase letters or digits before it is saved or returned. Both reads and writes re-check the
 * format and return an empty string on failure. `isRetryableNetworkError` separately classifies
 * error text as a network failure.
 */
package com.sysalio.idiomguide;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class InviteLinkManager {
    private static final String PREFS = "idiom_guide_invite";
    private static final String KEY_PENDING_INVITE_CODE = "pending_invite_code";
    /**
     * For example, `" cy12ab3z"` normalises to `"CY12AB3Z"` and matches, while `"CY12345"` (six
     * characters in total) does not.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("^CY[0-9A-Z]{6}$");

    private InviteLinkManager() {
    }

    public static String captureFromIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return "";
        }
        Uri uri = intent.getData();
        if (uri == null) {
            return "";
        }
        // The code is looked up in this order: the `code` query parameter, then `invite_code`,
        // then the path.
        String code = uri.getQueryParameter("code");
        if (code == null || code.trim().isEmpty()) {
            code = uri.getQueryParameter("invite_code");
        }
        if (code == null || code.trim().isEmpty()) {
            List<String> segments = uri.getPathSegments();
            if (segments != null && !segments.isEmpty()) {
                if (segments.size() >= 2 && "invite".equalsIgnoreCase(segments.get(0))) {
                    code = segments.get(1);
                } else if ("invite".equalsIgnoreCase(uri.getHost())) {
                    code = segments.get(segments.size() - 1);
                }
            }
        }
        // An invalid or absent code returns `""` and leaves any previously stored pending code
        // untouched.
        return savePendingInviteCode(context, code);
    }

    public static String savePendingInviteCode(Context context, String rawCode) {
        String code = normalize(rawCode);
        // Validation runs on the normalised form, so lowercase or padded input is accepted and
        // stored upper-cased.
        if (context == null || !isValid(code)) {
            return "";
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_INVITE_CODE, code)
                .apply();
        return code;
    }

    public static String getPendingInviteCode(Context context) {
        if (context == null) {
            return "";
        }
        String code = normalize(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PENDING_INVITE_CODE, ""));
        // The stored value is validated again on read, so a malformed entry reads as `""`.
        return isValid(code) ? code : "";
    }

    public static void clearPendingInviteCode(Context context) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_PENDING_INVITE_CODE)
                .apply();
    }

    public static boolean isRetryableNetworkError(String message) {
        if (message == null) {
            return false;
        }
        // Lower-casing makes the English markers case-insensitive. For example, `"Connection
        // Timeout"` matches `"timeout"`. The Chinese network, connection and timeout words are
        // unaffected by case.
        String value = message.trim().toLowerCase(Locale.US);
        return value.contains("网络")
                || value.contains("连接")
                || value.contains("超时")
                || value.contains("timeout")
                || value.contains("failed to connect")
                || value.contains("unable to resolve")
                || value.contains("ssl");
    }

    private static String normalize(String code) {
        return code == null ? "" : code.trim().toUpperCase(Locale.US);
    }

    private static boolean isValid(String code) {
        return code != null && CODE_PATTERN.matcher(code).matches();
    }
}
