/*
 * Captures invite codes and account-login requirements from OpenInstall install and wake-up data
 * and from launch intents, but only after the user has accepted the privacy terms.
 * initializeAndCapture is the entry point: it starts the SDK once, then requests install data and
 * wake-up data. Both SDK callbacks go through captureAppData, which reads JSON first, then a query
 * string, then the raw text. The results go to InviteLinkManager and ReferralLoginGuard, and the
 * caller's optional Runnable is then posted to the UI thread. The two static flags are the only
 * shared state, and every capture call is a no-op until init has run.
 */
package com.sysalio.idiomguide;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

import org.json.JSONObject;

public final class OpenInstallInviteManager {
    /**
     * Set once after OpenInstall.init succeeds; the capture methods return early while it is
     * false, so no SDK call can happen before the consent-gated init.
     */
    private static boolean initialized;
    /**
     * Latched before the asynchronous request, so install data is asked for at most once per
     * process even though initializeAndCapture can run on every activity start.
     */
    private static boolean installRequested;

    private OpenInstallInviteManager() {
    }

    public static synchronized void initializeAndCapture(Activity activity, Intent intent) {
        initializeAndCapture(activity, intent, null);
    }

    public static synchronized void initializeAndCapture(
            Activity activity,
            Intent intent,
            Runnable onUpdated
    ) {
        // Without accepted privacy nothing runs, not even the intent-based capture. A later call
        // after acceptance does all the work, because neither flag was touched.
        if (activity == null || !PrivacyManager.hasAcceptedPrivacy(activity)) return;
        if (!initialized) {
            // The application context is passed, not the activity, so init keeps no reference to
            // this activity.
            OpenInstall.init(activity.getApplicationContext());
            initialized = true;
        }
        // Install and wake-up results each call onUpdated, so the caller's Runnable may run twice
        // for one call.
        captureInstall(activity, onUpdated);
        captureWakeUp(activity, intent, onUpdated);
    }

    private static synchronized void captureInstall(Activity activity, Runnable onUpdated) {
        if (activity == null || !initialized || installRequested) return;
        installRequested = true;
        OpenInstall.getInstall(new AppInstallAdapter() {
            @Override
            public void onInstall(AppData appData) {
                captureAppData(activity, appData);
                notifyUpdated(activity, onUpdated);
            }
        }, 10);
    }

    public static void captureWakeUp(Activity activity, Intent intent) {
        captureWakeUp(activity, intent, null);
    }

    public static void captureWakeUp(Activity activity, Intent intent, Runnable onUpdated) {
        if (activity == null || intent == null || !initialized) return;
        // Extras and deep-link parameters are read directly before the SDK lookup. The SDK result
        // is handled later by captureAppData and may trigger the same saves and login requirement
        // again.
        InviteLinkManager.captureFromIntent(activity, intent);
        captureAccountGuardFromIntent(activity, intent);
        OpenInstall.getWakeUp(intent, new AppWakeUpAdapter() {
            @Override
            public void onWakeUp(AppData appData) {
                captureAppData(activity, appData);
                notifyUpdated(activity, onUpdated);
            }
        });
    }

    private static void captureAppData(Activity activity, AppData appData) {
        if (activity == null || appData == null) return;
        String rawData = appData.getData();
        if (rawData == null || rawData.trim().isEmpty()) return;
        rawData = rawData.trim();
        try {
            JSONObject json = new JSONObject(rawData);
            // invite_code wins over code, and an empty string is saved when neither key exists.
            String inviteCode = json.optString("invite_code", json.optString("code", ""));
            InviteLinkManager.savePendingInviteCode(activity, inviteCode);
            String action = json.optString("action", "").trim();
            String registeredFlag = json.optString("registered", "").trim();
            String registeredMobile = json.optString(
                    "mobile",
                    json.optString("registered_mobile", "")
            ).trim();
            // Any one of the three signals is enough. For example
            // {"registered":"true","mobile":"13800000000"} requires login with that mobile even
            // without an action.
            if ("account_login".equalsIgnoreCase(action)
                    || "1".equals(registeredFlag)
                    || "true".equalsIgnoreCase(registeredFlag)) {
                ReferralLoginGuard.requireAccountLogin(activity, registeredMobile);
            }
            // Returning here skips the query-string attempt. Any exception in this block, not only
            // a JSON parse error, falls through to it.
            return;
        } catch (Exception ignored) {
        }
        try {
            // A payload with no '=' is a bare invite code, not a query string: the last resort
            // below saves it whole.
            if (rawData.indexOf('=') < 0) throw new IllegalArgumentException(rawData);
            // The fixed base URL plus '?' lets Uri.getQueryParameter split and decode the pairs,
            // e.g. "invite_code=AB12&registered=1" yields AB12 and flag 1.
            Uri uri = Uri.parse("https://openinstall.local/?" + rawData);
            String inviteCode = uri.getQueryParameter("invite_code");
            if (inviteCode == null || inviteCode.trim().isEmpty()) {
                inviteCode = uri.getQueryParameter("code");
            }
            InviteLinkManager.savePendingInviteCode(activity, inviteCode);
            String action = uri.getQueryParameter("action");
            String registeredFlag = uri.getQueryParameter("registered");
            String registeredMobile = uri.getQueryParameter("mobile");
            if ("account_login".equalsIgnoreCase(action)
                    || "1".equals(registeredFlag)
                    || "true".equalsIgnoreCase(registeredFlag)) {
                ReferralLoginGuard.requireAccountLogin(activity, registeredMobile);
            }
        } catch (Exception ignored) {
            // Saves the text after the first '=' or the whole payload. For example "ABC123" is
            // saved whole, and "k=ab=c" is saved as "ab=c".
            int separator = rawData.indexOf('=');
            InviteLinkManager.savePendingInviteCode(
                    activity,
                    separator >= 0 ? rawData.substring(separator + 1) : rawData
            );
        }
    }

    private static void captureAccountGuardFromIntent(Activity activity, Intent intent) {
        if (activity == null || intent == null) return;
        // The force_login extra takes precedence and requires login without a mobile; query
        // parameters are then not examined.
        if (intent.getBooleanExtra("force_login", false)) {
            ReferralLoginGuard.requireAccountLogin(activity);
            return;
        }
        Uri uri = intent.getData();
        if (uri == null) return;
        String registeredFlag = uri.getQueryParameter("registered");
        String action = uri.getQueryParameter("action");
        if ("1".equals(registeredFlag)
                || "true".equalsIgnoreCase(registeredFlag)
                || "account_login".equalsIgnoreCase(action)) {
            ReferralLoginGuard.requireAccountLogin(activity, uri.getQueryParameter("mobile"));
        }
    }

    private static void notifyUpdated(Activity activity, Runnable onUpdated) {
        if (activity == null || onUpdated == null) return;
        // Posted through runOnUiThread so the Runnable runs on the activity's UI thread, whatever
        // thread the SDK adapter calls back on.
        activity.runOnUiThread(onUpdated);
    }
}
