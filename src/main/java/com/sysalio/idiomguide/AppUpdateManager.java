/*
 * Checks the server for a newer app version, offers it in a dialog, and downloads the APK through
 * the system DownloadManager, with the browser as a fallback when that download fails or stalls.
 * check first reads a download id saved in private SharedPreferences by an earlier run, so a
 * download that is still running or already finished is resumed or installed instead of asking the
 * server again. Once the user starts a download, the dialog tracks it two ways at once: a
 * completion broadcast receiver and a main-thread poller. A shared cleanup runnable tears both
 * down. The saved id is cleared when the download fails or expires, when the installer opens, or
 * when the browser path is chosen.
 */
package com.sysalio.idiomguide;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.sysalio.quizreward.BuildConfig;
import com.sysalio.quizreward.R;

public final class AppUpdateManager {
    /**
     * A saved download that is still pending, running or paused 30 minutes (1,800,000 ms) after it
     * started is cancelled on the next check and treated as absent.
     */
    private static final long SAVED_TASK_TIMEOUT_MS = 30 * 60 * 1000L;
    /**
     * In the dialog, a download that is pending, paused or still at zero bytes, with no byte
     * growth for 20 seconds, switches the primary button to the browser fallback.
     */
    private static final long PREPARING_TIMEOUT_MS = 20 * 1000L;
    private static final String PREFS = "idiom_update_download";
    private static final String KEY_DOWNLOAD_ID = "download_id";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_STARTED_AT = "started_at";
    /**
     * Posting to the main looper lets poller runs update dialog views directly.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AppUpdateManager() {}

    public static void check(Activity activity) {
        check(activity, false);
    }

    /**
     * userInitiated only controls feedback: a manual check shows a toast or error dialog, while an
     * automatic check stays silent when there is no update or the request fails.
     */
    public static void check(Activity activity, boolean userInitiated) {
        if (activity == null || activity.isFinishing()) return;

        int pending = inspectPendingDownload(activity, userInitiated);
        // 1 means a saved download is still in progress and 2 means its installer was just opened,
        // so no server request is made; 0 goes on to the network check.
        if (pending == 1 || pending == 2) return;

        ApiClient.checkAppUpdate(BuildConfig.VERSION_CODE, new ApiClient.Callback<ApiClient.AppUpdate>() {
            @Override public void onSuccess(ApiClient.AppUpdate update) {
                // The activity may have finished while the request was in flight, and a dialog
                // cannot attach to a finished activity.
                if (activity.isFinishing()) return;
                if (!update.hasUpdate) {
                    if (userInitiated) Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                    return;
                }
                showUpdateDialog(activity, update);
            }

            @Override public void onError(String message) {
                if (userInitiated) CommercialDialog.show(activity, "检查更新未完成", UserMessage.friendly(message), "知道了", "", true, null, null);
            }
        });
    }

    private static void showUpdateDialog(Activity activity, ApiClient.AppUpdate update) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_app_update);
        // For a forced update the back key cannot close the dialog, and neither button dismisses
        // it.
        dialog.setCancelable(!update.forceUpdate);
        dialog.setCanceledOnTouchOutside(false);

        TextView version = dialog.findViewById(R.id.updateVersion);
        TextView versionCode = dialog.findViewById(R.id.updateVersionCode);
        TextView content = dialog.findViewById(R.id.updateContent);
        TextView primary = dialog.findViewById(R.id.updatePrimary);
        TextView secondary = dialog.findViewById(R.id.updateSecondary);
        TextView progressText = dialog.findViewById(R.id.updateProgressText);
        ProgressBar progress = dialog.findViewById(R.id.updateProgress);
        View progressGroup = dialog.findViewById(R.id.updateProgressGroup);

        String versionName = versionLabel(update);
        version.setText("版本：" + versionName);
        versionCode.setText("版本号：" + update.versionCode);
        content.setText(update.content == null || update.content.trim().isEmpty() ? "优化应用体验并修复已知问题" : update.content.trim());
        secondary.setText("浏览器下载");

        // Single-element arrays act as mutable holders, because lambdas and anonymous classes can
        // only capture effectively final locals; together they form the download state shared by
        // the buttons, receiver and poller.
        long[] downloadId = new long[]{-1L};
        boolean[] browserFallback = new boolean[]{false};
        long[] lastProgressAt = new long[]{System.currentTimeMillis()};
        long[] lastBytes = new long[]{-1L};
        Runnable[] poller = new Runnable[1];
        BroadcastReceiver[] receiver = new BroadcastReceiver[1];

        // Runs on dismiss and from several other paths, so receiver[0] is nulled to make a second
        // run harmless, and any exception from unregistering is swallowed.
        Runnable cleanup = () -> {
            if (poller[0] != null) MAIN.removeCallbacks(poller[0]);
            if (receiver[0] != null) {
                try { activity.unregisterReceiver(receiver[0]); } catch (Exception ignored) {}
                receiver[0] = null;
            }
        };

        dialog.setOnDismissListener(d -> cleanup.run());
        // Cancelling the system download and clearing the saved id first keeps a later check from
        // resuming or installing the abandoned download.
        secondary.setOnClickListener(v -> {
            if (downloadId[0] > 0) cancelDownload(activity, downloadId[0]);
            clearPending(activity);
            cleanup.run();
            if (!update.forceUpdate) dialog.dismiss();
            openInBrowser(activity, update.apkUrl);
        });

        primary.setOnClickListener(v -> {
            // browserFallback is set by the poller on failure or stall, which turns the primary
            // button into the same browser path as the secondary one.
            if (browserFallback[0]) {
                if (downloadId[0] > 0) cancelDownload(activity, downloadId[0]);
                clearPending(activity);
                cleanup.run();
                if (!update.forceUpdate) dialog.dismiss();
                openInBrowser(activity, update.apkUrl);
                return;
            }
            // A positive id means a download is already tracked, so repeated taps do not enqueue
            // duplicates.
            if (downloadId[0] > 0) return;
            // From Android O, installing an APK needs the per-app unknown-sources permission.
            // Without it the user is sent to that settings screen and must tap again on return,
            // because nothing resumes automatically.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                CommercialDialog.show(activity, "允许安装更新", "为完成版本更新，请允许“福聚里”安装来自本应用下载的更新包。授权后返回，再点击“立即更新”。", "去授权", "稍后", true,
                        () -> activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))), null);
                return;
            }
            long id = enqueue(activity, update);
            // enqueue has already shown its own message or opened the browser when it returns -1.
            if (id <= 0) return;
            downloadId[0] = id;
            // Persisting the id lets check find this download after the dialog or activity is
            // gone.
            savePending(activity, id, update.versionCode);
            lastProgressAt[0] = System.currentTimeMillis();
            lastBytes[0] = -1L;
            progressGroup.setVisibility(View.VISIBLE);
            progressText.setText("正在下载 0%");
            progress.setProgress(0);
            primary.setEnabled(false);
            primary.setText("正在下载…");
            secondary.setText("浏览器下载");

            // Broadcasts for other downloads are ignored by comparing ids, and the status is
            // queried again because a completion broadcast does not by itself mean success.
            receiver[0] = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    long done = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                    if (done != id) return;
                    if (isDownloadSuccessful(activity, id)) {
                        cleanup.run();
                        dialog.dismiss();
                        openInstaller(activity, id);
                    }
                }
            };
            ContextCompat.registerReceiver(activity, receiver[0], new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);

            // Reschedules itself every 700 ms until the download succeeds, fails or stalls, or the
            // activity finishes.
            poller[0] = new Runnable() {
                @Override public void run() {
                    if (activity.isFinishing() || downloadId[0] <= 0) return;
                    DownloadProgress state = queryProgress(activity, id);
                    // Whichever of the poller and receiver sees success first runs cleanup, which
                    // removes the other, so the installer is not opened a second time.
                    if (state.status == DownloadManager.STATUS_SUCCESSFUL) {
                        progress.setProgress(100);
                        progressText.setText("下载完成，正在打开安装页面…");
                        cleanup.run();
                        dialog.dismiss();
                        openInstaller(activity, id);
                        return;
                    }
                    if (state.status == DownloadManager.STATUS_FAILED) {
                        clearPending(activity);
                        // Resetting the id lets the tracked-download guard pass again. The poller
                        // stops rescheduling here, and the receiver stays registered until cleanup
                        // runs.
                        downloadId[0] = -1L;
                        browserFallback[0] = true;
                        primary.setEnabled(true);
                        primary.setText("改用浏览器下载");
                        secondary.setText("浏览器下载");
                        progressText.setText("系统下载未完成，请改用浏览器下载");
                        return;
                    }
                    // lastBytes starts at -1, so the first query counts as progress even at zero
                    // bytes. Example: first poll reads 0 bytes, so lastBytes becomes 0 and the
                    // timer restarts; later polls still at 0 do not restart it, and after 20
                    // seconds the fallback triggers.
                    if (state.doneBytes > lastBytes[0]) {
                        lastBytes[0] = state.doneBytes;
                        lastProgressAt[0] = System.currentTimeMillis();
                    }
                    if (state.percent >= 0) {
                        progress.setProgress(state.percent);
                        progressText.setText("正在下载 " + state.percent + "%");
                    } else {
                        progressText.setText("正在准备下载…");
                    }
                    // A running download that has received no bytes also counts as stalled; a
                    // running download with bytes is never treated as stalled here, even if its
                    // count stops growing.
                    boolean stalled = state.status == DownloadManager.STATUS_PENDING || state.status == DownloadManager.STATUS_PAUSED || state.doneBytes <= 0;
                    // The stalled download is not cancelled and polling stops; tapping the primary
                    // button then cancels it and opens the browser.
                    if (stalled && System.currentTimeMillis() - lastProgressAt[0] >= PREPARING_TIMEOUT_MS) {
                        browserFallback[0] = true;
                        primary.setEnabled(true);
                        primary.setText("改用浏览器下载");
                        progressText.setText("系统下载没有响应，请改用浏览器下载");
                        return;
                    }
                    MAIN.postDelayed(this, 700);
                }
            };
            MAIN.post(poller[0]);
        });

        dialog.show();
        CommercialDialog.styleWindow(activity, dialog);
    }

    /**
     * Returns the DownloadManager id, or -1 when the URL does not start with "http", when the
     * service is missing (the browser is opened instead), or when enqueueing throws; each -1 path
     * has already told the user.
     */
    private static long enqueue(Activity activity, ApiClient.AppUpdate update) {
        try {
            if (update.apkUrl == null || !update.apkUrl.startsWith("http")) {
                CommercialDialog.show(activity, "更新地址不可用", "新版安装包暂时不可用，请稍后再试。", "知道了", "", true, null, null);
                return -1L;
            }
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                openInBrowser(activity, update.apkUrl);
                return -1L;
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update.apkUrl));
            request.setTitle("福聚里 " + versionLabel(update)); request.setDescription("正在下载新版安装包"); request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true); request.setAllowedOverRoaming(false); request.setMimeType("application/vnd.android.package-archive");
            // The APK goes into the app-specific external Downloads directory, named by version
            // code; for example, version code 42 gives IdiomGuide-42.apk.
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, "IdiomGuide-" + update.versionCode + ".apk");
            long id = manager.enqueue(request);
            Toast.makeText(activity, "新版开始下载，切换后台后可在通知栏查看进度", Toast.LENGTH_LONG).show();
            return id;
        } catch (Exception e) {
            CommercialDialog.show(activity, "下载未开始", UserMessage.friendly(e.getMessage()), "知道了", "", true, null, null);
            return -1L;
        }
    }

    // Returns 0 when no saved download is active, 1 when it is still downloading, 2 when it finished and the installer was opened.
    private static int inspectPendingDownload(Activity activity, boolean userInitiated) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long id = prefs.getLong(KEY_DOWNLOAD_ID, -1L);
        // A missing key reads as -1, so no saved download skips all DownloadManager queries.
        if (id <= 0) return 0;
        DownloadProgress state = queryProgress(activity, id);
        // The installer clears the saved id once it finds the file, so the next check does not
        // open it again.
        if (state.status == DownloadManager.STATUS_SUCCESSFUL) {
            openInstaller(activity, id);
            return 2;
        }
        if (state.status == DownloadManager.STATUS_RUNNING || state.status == DownloadManager.STATUS_PENDING || state.status == DownloadManager.STATUS_PAUSED) {
            long savedAt = prefs.getLong(KEY_STARTED_AT, 0L);
            // A missing start time counts as expired. Example: a download saved 31 minutes ago has
            // 1,860,000 ms elapsed, which is over 1,800,000, so it is cancelled and cleared, and
            // check goes on to ask the server.
            boolean expired = savedAt <= 0 || System.currentTimeMillis() - savedAt > SAVED_TASK_TIMEOUT_MS;
            if (expired) { cancelDownload(activity, id); clearPending(activity); return 0; }
            if (userInitiated) Toast.makeText(activity, "新版正在下载，可在通知栏查看进度", Toast.LENGTH_LONG).show();
            return 1;
        }
        // A failed status, including an id the system no longer knows, which queryProgress reports
        // as failed, clears the saved state.
        clearPending(activity);
        return 0;
    }

    /**
     * No service, no matching row and a query exception all come back as STATUS_FAILED with
     * percent -1 and 0 bytes, so callers treat an unknown id as a failed download.
     */
    private static DownloadProgress queryProgress(Context context, long id) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) return new DownloadProgress(DownloadManager.STATUS_FAILED, -1, 0);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(id);
        try (Cursor cursor = manager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) return new DownloadProgress(DownloadManager.STATUS_FAILED, -1, 0);
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // percent is -1 when the total size is not yet known, shown as "preparing"; otherwise
            // it is clamped to 0..100. For example, 3,000,000 of 12,000,000 bytes gives 25.
            int percent = total > 0 ? (int) Math.max(0, Math.min(100, done * 100 / total)) : -1;
            return new DownloadProgress(status, percent, done);
        } catch (Exception ignored) {
            return new DownloadProgress(DownloadManager.STATUS_FAILED, -1, 0);
        }
    }

    /**
     * Queries the download again instead of trusting the broadcast alone.
     */
    private static boolean isDownloadSuccessful(Context context, long id) { return queryProgress(context, id).status == DownloadManager.STATUS_SUCCESSFUL; }

    /**
     * A null URI means the downloaded file is unavailable, so only the saved state is cleared.
     * State is cleared before startActivity so a later check does not reopen the installer. The
     * read grant lets the installer open the content URI. A missing service or failed launch ends
     * in the catch, which points the user to the download notification.
     */
    private static void openInstaller(Activity activity, long id) {
        try {
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri apk = manager.getUriForDownloadedFile(id);
            if (apk == null) { clearPending(activity); return; }
            Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            clearPending(activity); activity.startActivity(install);
        } catch (Exception e) {
            CommercialDialog.show(activity, "安装未打开", "安装包已经下载完成，请在系统下载通知中打开安装包完成更新。", "知道了", "", true, null, null);
        }
    }

    /**
     * The start timestamp feeds the 30-minute expiry in inspectPendingDownload.
     */
    private static void savePending(Context context, long id, int versionCode) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_DOWNLOAD_ID, id).putInt(KEY_VERSION_CODE, versionCode).putLong(KEY_STARTED_AT, System.currentTimeMillis()).apply(); }
    // A missing or blank version name shows as the version code, in the dialog and in the download title alike.
    private static String versionLabel(ApiClient.AppUpdate update) { return update.versionName == null || update.versionName.trim().isEmpty() ? String.valueOf(update.versionCode) : update.versionName.trim(); }
    /**
     * clear() wipes the whole preference file, which this class uses only for the saved download.
     */
    private static void clearPending(Context context) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply(); }
    /**
     * Ids of zero or less are skipped. DownloadManager.remove cancels the download and deletes its
     * file, and any exception is swallowed so callers continue with the browser or cleanup.
     */
    private static void cancelDownload(Context context, long id) { if (id <= 0) return; try { DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE); if (manager != null) manager.remove(id); } catch (Exception ignored) {} }
    /**
     * Uses the same "http" prefix check as enqueue, and the toast shows only after the browser
     * activity starts.
     */
    private static void openInBrowser(Activity activity, String url) { if (url == null || !url.startsWith("http")) { CommercialDialog.show(activity, "下载地址不可用", "新版安装包暂时不可用，请稍后再试。", "知道了", "", true, null, null); return; } try { Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); activity.startActivity(browser); Toast.makeText(activity, "已打开浏览器，请在浏览器中下载安装包", Toast.LENGTH_LONG).show(); } catch (Exception e) { CommercialDialog.show(activity, "无法打开浏览器", "请复制更新地址到浏览器下载安装。", "知道了", "", true, null, null); } }
    /**
     * An immutable snapshot of one query. status holds a DownloadManager STATUS_ constant, percent
     * is -1 when the size is unknown, and doneBytes is the byte count so far.
     */
    private static final class DownloadProgress { final int status; final int percent; final long doneBytes; DownloadProgress(int status, int percent, long doneBytes) { this.status = status; this.percent = percent; this.doneBytes = doneBytes; } }
}
