/*
 * Wraps the app's backend HTTP API in static methods that report results through Callback on the
 * Android main thread. Each public method fills an ordered parameter map and calls request, which
 * queues the work on one shared background thread, so calls run one at a time in the order they
 * were issued. request tries each base URL from AppConfig.API_BASE_URLS, accepts a JSON envelope
 * whose code is 1, and otherwise reports the envelope's msg. Most public methods wrap the envelope
 * callback to pull out the data member and build one of the immutable result classes, filling
 * absent fields with fixed defaults.
 */
package com.sysalio.idiomguide;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cannot be instantiated; the only state is the two static fields below, and every call in the
 * process shares them.
 */
public final class ApiClient {

    /**
     * One worker thread serves every request, so a slow request delays every call queued behind
     * it. Nothing here shuts this thread down.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so postSuccess and postError deliver every callback on the UI
     * thread, whichever thread issued the call.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private ApiClient() {
    }

    /**
     * Receives the outcome of one call on the main thread. On every normal path through request
     * exactly one of the two methods is posted, and each typed wrapper in this class forwards
     * exactly one call for each envelope it receives.
     */
    public interface Callback<T> {
        void onSuccess(T data);

        /**
         * Messages that come from request have already passed through UserMessage.friendly in
         * postError. Messages that a typed wrapper writes itself after a successful envelope, such
         * as a missing-data error, are delivered as written.
         */
        void onError(String message);
    }

    /**
     * One entry of the reward-ad configuration list built by getRewardPlatforms. Every instance
     * that list hands out has id greater than 0 and a taskCode that is not blank.
     */
    public static final class PlatformConfig {
        public final int id;
        public final String name;
        public final String taskCode;
        public final String platform;
        public final int dailyLimit;
        public final int usedToday;
        /**
         * When the server omits this field, it falls back to dailyLimit, so a missing value reads
         * as nothing used yet today.
         */
        public final int remainingToday;
        public final int adIntervalSeconds;
        /**
         * This field and serverTime are copied from the response as long values, defaulting to 0.
         * This class does no arithmetic on them and converts no units.
         */
        public final long nextAvailableTime;
        public final long serverTime;
        public final String appId;
        public final String rewardId;
        /**
         * Defaults to "server" when the response omits verify_mode.
         */
        public final String verifyMode;
        public final double rewardAmount;
        public final boolean riskBlocked;
        /**
         * Never null: the constructor turns null into an empty string.
         */
        public final String riskMessage;
        public final long riskUntil;

        PlatformConfig(int id, String name, String taskCode, String platform, int dailyLimit, int usedToday,
                       int remainingToday, int adIntervalSeconds, long nextAvailableTime, long serverTime,
                       String appId, String rewardId, String verifyMode, double rewardAmount,
                       boolean riskBlocked, String riskMessage, long riskUntil) {
            this.id = id;
            this.name = name;
            this.taskCode = taskCode;
            this.platform = platform;
            this.dailyLimit = dailyLimit;
            this.usedToday = usedToday;
            this.remainingToday = remainingToday;
            this.adIntervalSeconds = adIntervalSeconds;
            this.nextAvailableTime = nextAvailableTime;
            this.serverTime = serverTime;
            this.appId = appId;
            this.rewardId = rewardId;
            this.verifyMode = verifyMode;
            this.rewardAmount = rewardAmount;
            this.riskBlocked = riskBlocked;
            this.riskMessage = riskMessage == null ? "" : riskMessage;
            this.riskUntil = riskUntil;
        }
    }

    /**
     * Result of createOrder. orderNo is never empty there. rewardType is the server's reward_type
     * if present, and otherwise the type the caller requested.
     */
    public static final class OrderResult {
        public final String orderNo;
        public final String rewardType;

        OrderResult(String orderNo, String rewardType) {
            this.orderNo = orderNo;
            this.rewardType = rewardType;
        }
    }

    /**
     * Wallet snapshot built by getWallet. Balance fields come from the nested user object, and
     * counters come from the top level of the data payload.
     */
    public static final class WalletResult {
        public final int todayRewardAds;
        public final int todayMakeupAds;
        /**
         * Set to balanceYuan times 100, rounded, when the user object has a money key. Otherwise
         * it is the payload's cash_points value (see getWallet).
         */
        public final int cashPoints;
        public final int learningPoints;
        public final int makeupAdProgress;
        public final int makeupCards;
        public final double balanceYuan;
        public final double pendingWithdrawal;
        public final int withdrawCount;
        /**
         * Defaults to 0.3 when the server omits next_min_withdrawal.
         */
        public final double nextMinWithdrawal;
        public final String withdrawTier;
        public final boolean wechatBound;
        public final boolean wechatNoConfirmAuthorized;
        /**
         * Never null: the constructor replaces null with an empty string.
         */
        public final String wechatAuthorizationState;

        WalletResult(int todayRewardAds, int todayMakeupAds, int cashPoints, int learningPoints,
                     int makeupAdProgress, int makeupCards, double balanceYuan,
                     double pendingWithdrawal, int withdrawCount, double nextMinWithdrawal,
                     String withdrawTier,
                     boolean wechatBound, boolean wechatNoConfirmAuthorized,
                     String wechatAuthorizationState) {
            this.todayRewardAds = todayRewardAds;
            this.todayMakeupAds = todayMakeupAds;
            this.cashPoints = cashPoints;
            this.learningPoints = learningPoints;
            this.makeupAdProgress = makeupAdProgress;
            this.makeupCards = makeupCards;
            this.balanceYuan = balanceYuan;
            this.pendingWithdrawal = pendingWithdrawal;
            this.withdrawCount = withdrawCount;
            this.nextMinWithdrawal = nextMinWithdrawal;
            this.withdrawTier = withdrawTier;
            this.wechatBound = wechatBound;
            this.wechatNoConfirmAuthorized = wechatNoConfirmAuthorized;
            this.wechatAuthorizationState = wechatAuthorizationState == null ? "" : wechatAuthorizationState;
        }
    }

    /**
     * Built only by parseSignStatus. The status query, check-in and makeup calls therefore all
     * deliver the same shape with the same defaults.
     */
    public static final class SignStatus {
        public final boolean signedToday;
        public final int signedDays;
        public final int targetDays;
        public final int streakDays;
        public final int learningPoints;
        public final int makeupCards;
        public final int makeupUsed;
        public final int makeupLimit;
        public final int makeupAdProgress;
        public final int makeupAdsRequired;
        public final boolean travelEligible;
        public final String challengeStart;
        public final String challengeEnd;
        /**
         * Never null. An absent missed_dates array becomes an empty JSONArray, so callers can call
         * length() without a null check.
         */
        public final JSONArray missedDates;

        SignStatus(boolean signedToday, int signedDays, int targetDays, int streakDays,
                   int learningPoints, int makeupCards, int makeupUsed, int makeupLimit,
                   int makeupAdProgress, int makeupAdsRequired,
                   boolean travelEligible, String challengeStart, String challengeEnd,
                   JSONArray missedDates) {
            this.signedToday = signedToday;
            this.signedDays = signedDays;
            this.targetDays = targetDays;
            this.streakDays = streakDays;
            this.learningPoints = learningPoints;
            this.makeupCards = makeupCards;
            this.makeupUsed = makeupUsed;
            this.makeupLimit = makeupLimit;
            this.makeupAdProgress = makeupAdProgress;
            this.makeupAdsRequired = makeupAdsRequired;
            this.travelEligible = travelEligible;
            this.challengeStart = challengeStart;
            this.challengeEnd = challengeEnd;
            this.missedDates = missedDates == null ? new JSONArray() : missedDates;
        }
    }

    /**
     * One cell of the month grid from getMonthCalendar. status defaults to "outside", signType to
     * an empty string, and canMakeup to false when the server leaves them out.
     */
    public static final class CalendarDay {
        public final String date;
        public final int day;
        public final String status;
        public final String signType;
        public final int score;
        public final boolean canMakeup;

        CalendarDay(String date, int day, String status, String signType, int score,
                    boolean canMakeup) {
            this.date = date;
            this.day = day;
            this.status = status;
            this.signType = signType;
            this.score = score;
            this.canMakeup = canMakeup;
        }
    }

    /**
     * Month view from getMonthCalendar. days keeps the server's order and skips entries that are
     * not objects, so its size can differ from daysInMonth when the server sends that count.
     */
    public static final class MonthCalendar {
        public final String month;
        public final String today;
        /**
         * Defaults to 1 when first_weekday is absent. This class does not interpret the value
         * further.
         */
        public final int firstWeekday;
        public final int daysInMonth;
        public final String challengeStart;
        public final String challengeEnd;
        /**
         * Defaults to 7 when makeup_days_back is absent.
         */
        public final int makeupDaysBack;
        public final java.util.List<CalendarDay> days;

        MonthCalendar(String month, String today, int firstWeekday, int daysInMonth,
                      String challengeStart, String challengeEnd, int makeupDaysBack,
                      java.util.List<CalendarDay> days) {
            this.month = month;
            this.today = today;
            this.firstWeekday = firstWeekday;
            this.daysInMonth = daysInMonth;
            this.challengeStart = challengeStart;
            this.challengeEnd = challengeEnd;
            this.makeupDaysBack = makeupDaysBack;
            this.days = days;
        }
    }

    /**
     * Produced only by parseLoginResult, which delivers one only when the token is non-empty and
     * userId is not "0". userId is the decimal text of an int id.
     */
    public static final class LoginResult {
        public final String token;
        public final String userId;
        public final String nickname;
        public final String avatar;
        public final boolean wechatBound;
        public final boolean accountMerged;
        /**
         * Never null: a null merge message becomes an empty string.
         */
        public final String accountMergeMessage;

        LoginResult(String token, String userId, String nickname, String avatar, boolean wechatBound,
                    boolean accountMerged, String accountMergeMessage) {
            this.token = token;
            this.userId = userId;
            this.nickname = nickname;
            this.avatar = avatar;
            this.wechatBound = wechatBound;
            this.accountMerged = accountMerged;
            this.accountMergeMessage = accountMergeMessage == null ? "" : accountMergeMessage;
        }
    }

    /**
     * Update check result. The server decides hasUpdate from the version_code sent by
     * checkAppUpdate. Missing fields become false, 0 or an empty string.
     */
    public static final class AppUpdate {
        public final boolean hasUpdate;
        public final int versionCode;
        public final String versionName;
        public final String apkUrl;
        public final String content;
        public final boolean forceUpdate;

        AppUpdate(boolean hasUpdate, int versionCode, String versionName, String apkUrl, String content, boolean forceUpdate) {
            this.hasUpdate = hasUpdate;
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.content = content;
            this.forceUpdate = forceUpdate;
        }
    }

    /**
     * Splash settings. Every String field is non-null after construction, and customerServiceUrl
     * also loses leading and trailing whitespace.
     */
    public static final class SplashConfig {
        public final boolean enabled;
        public final String imageUrl;
        public final long durationMs;
        public final String updatedAt;
        public final String customerServiceUrl;

        SplashConfig(boolean enabled, String imageUrl, long durationMs, String updatedAt,
                     String customerServiceUrl) {
            this.enabled = enabled;
            this.imageUrl = imageUrl == null ? "" : imageUrl;
            this.durationMs = durationMs;
            this.updatedAt = updatedAt == null ? "" : updatedAt;
            this.customerServiceUrl = customerServiceUrl == null
                    ? ""
                    : customerServiceUrl.trim();
        }
    }

    /**
     * Mirrors the promotion center payload field for field. All fallback values, such as 100 for
     * minWithdrawal and 72 for bindHours, are chosen in getPromotionCenter, not here.
     */
    public static final class PromotionCenter {
        public final String inviteCode;
        public final String shareUrl;
        public final String shareText;
        public final int totalInvited;
        public final int effectiveInvited;
        public final int monthNew;
        public final int totalAds;
        public final double pendingCommission;
        public final double availableCommission;
        public final double frozenCommission;
        public final double withdrawnCommission;
        public final double rewardAmount;
        public final double minWithdrawal;
        public final int effectiveActiveDays;
        public final int effectiveDailyAds;
        public final int effectiveWindowDays;
        public final int bindHours;
        public final int settleDelayMonths;
        public final boolean promotionEnabled;
        public final boolean dynamicEnabled;
        public final double dynamicRate;
        public final boolean hasInviter;
        public final String boundInviteCode;

        PromotionCenter(String inviteCode, String shareUrl, String shareText, int totalInvited,
                        int effectiveInvited, int monthNew, int totalAds, double pendingCommission,
                        double availableCommission, double frozenCommission,
                        double withdrawnCommission, double rewardAmount, double minWithdrawal,
                        int effectiveActiveDays, int effectiveDailyAds, int effectiveWindowDays,
                        int bindHours, int settleDelayMonths, boolean promotionEnabled,
                        boolean dynamicEnabled, double dynamicRate, boolean hasInviter,
                        String boundInviteCode) {
            this.inviteCode = inviteCode;
            this.shareUrl = shareUrl;
            this.shareText = shareText;
            this.totalInvited = totalInvited;
            this.effectiveInvited = effectiveInvited;
            this.monthNew = monthNew;
            this.totalAds = totalAds;
            this.pendingCommission = pendingCommission;
            this.availableCommission = availableCommission;
            this.frozenCommission = frozenCommission;
            this.withdrawnCommission = withdrawnCommission;
            this.rewardAmount = rewardAmount;
            this.minWithdrawal = minWithdrawal;
            this.effectiveActiveDays = effectiveActiveDays;
            this.effectiveDailyAds = effectiveDailyAds;
            this.effectiveWindowDays = effectiveWindowDays;
            this.bindHours = bindHours;
            this.settleDelayMonths = settleDelayMonths;
            this.promotionEnabled = promotionEnabled;
            this.dynamicEnabled = dynamicEnabled;
            this.dynamicRate = dynamicRate;
            this.hasInviter = hasInviter;
            this.boundInviteCode = boundInviteCode;
        }
    }

    /**
     * Logs in by device id alone, with no token. wechatBound falls back to false unless the
     * response carries wechat_bound.
     */
    public static void loginDevice(String deviceId, Callback<LoginResult> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("device_id", deviceId);
        // An empty token string makes executeRequest skip the token header. Every pre-login call
        // here passes "" for that reason.
        request("POST", "/api/deviceauth/login", "", params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                parseLoginResult(data, false, callback);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Passes an empty invite code, which the three-argument form leaves out of the parameters.
     */
    public static void loginWechat(String code, Callback<LoginResult> callback) {
        loginWechat(code, "", callback);
    }

    /**
     * A non-blank invite code is trimmed and upper-cased with Locale.US, so " ab12 " is sent as
     * "AB12". Locale.US keeps the case rules the same on every device locale. A null or blank code
     * is not sent at all.
     */
    public static void loginWechat(String code, String inviteCode, Callback<LoginResult> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("code", code);
        if (inviteCode != null && !inviteCode.trim().isEmpty()) {
            params.put("invite_code", inviteCode.trim().toUpperCase(Locale.US));
        }
        // Passes true as the default for wechatBound because this path logs in with a wechat code.
        // A wechat_bound value in the response still takes precedence.
        request("POST", "/api/wechatlogin/login", "", params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                parseLoginResult(data, true, callback);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Password login. Errors are passed through, except that a known failure text is replaced by a
     * fixed local message.
     */
    public static void loginPassword(String account, String password, Callback<LoginResult> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("account", account);
        params.put("password", password);
        request("POST", "/api/user/login", "", params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                parseLoginResult(data, false, callback);
            }

            @Override
            public void onError(String message) {
                // The check runs on the text after postError has rewritten it through
                // UserMessage.friendly, and it ignores case. Any message containing "incorrect"
                // becomes one fixed local message; all other messages reach the caller unchanged.
                if (message != null && message.toLowerCase(java.util.Locale.US).contains("incorrect")) {
                    callback.onError("账号或密码错误");
                } else {
                    callback.onError(message);
                }
            }
        });
    }

    /**
     * Requests an SMS code. A null or blank event becomes "mobilelogin", and any other value is
     * trimmed. The raw envelope goes straight to the caller.
     */
    public static void sendSms(String mobile, String event, Callback<JSONObject> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("mobile", mobile);
        params.put("event", event == null || event.trim().isEmpty() ? "mobilelogin" : event.trim());
        request("POST", "/api/sms/send", "", params, callback);
    }

    /**
     * Always sends the event "resetpwd", so the caller cannot choose another event. The caller
     * receives the unparsed envelope, including code and msg.
     */
    public static void checkPasswordRecoverySms(String mobile, String captcha,
                                                Callback<JSONObject> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("mobile", mobile);
        params.put("captcha", captcha);
        params.put("event", "resetpwd");
        request("POST", "/api/sms/check", "", params, callback);
    }

    /**
     * Sends type "mobile" along with the captcha and the new password. The caller gets the raw
     * envelope, and nothing about the password is checked on this side.
     */
    public static void resetPassword(String mobile, String captcha, String newPassword,
                                     Callback<JSONObject> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("type", "mobile");
        params.put("mobile", mobile);
        params.put("captcha", captcha);
        params.put("newpassword", newPassword);
        request("POST", "/api/user/resetpwd", "", params, callback);
    }

    /**
     * Normalises the invite code the same way as loginWechat: trimmed, upper-cased with Locale.US,
     * and left out when blank.
     */
    public static void loginMobile(String mobile, String captcha, String inviteCode,
                                   Callback<LoginResult> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("mobile", mobile);
        params.put("captcha", captcha);
        if (inviteCode != null && !inviteCode.trim().isEmpty()) {
            params.put("invite_code", inviteCode.trim().toUpperCase(Locale.US));
        }
        // Uses false as the default for wechatBound, so only an explicit wechat_bound in the
        // response marks the account as bound.
        request("POST", "/api/invitation/mobilelogin", "", params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                parseLoginResult(data, false, callback);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Calls the same endpoint as loginWechat, but sends the current token header and never an
     * invite code. The parsed result can report accountMerged together with its message.
     */
    public static void bindWechat(String token, String code, Callback<LoginResult> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("code", code);
        request("POST", "/api/wechatlogin/login", token, params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                parseLoginResult(data, true, callback);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Expects an envelope shaped like {"data":{"userinfo":{...}}}. For userinfo
     * {"token":"t","id":7} it delivers token "t", userId "7", the default nickname and an empty
     * avatar. A missing data or userinfo object makes requireObject throw, and the catch below
     * turns that into a parse-failure message.
     */
    private static void parseLoginResult(JSONObject data, boolean defaultWechatBound,
                                         Callback<LoginResult> callback) {
        try {
            // The flags for a merged account are read from this outer payload, not from userinfo.
            JSONObject payload = requireObject(data, "data");
            JSONObject userinfo = requireObject(payload, "userinfo");
            String token = userinfo.optString("token", "");
            // optInt also accepts a numeric string such as "7". A missing or non-numeric id gives
            // 0, which the check below rejects.
            String userId = String.valueOf(userinfo.optInt("id", 0));
            // Both checks must pass. A token without a usable id, or an id without a token, is
            // reported as incomplete login data.
            if (token.isEmpty() || "0".equals(userId)) {
                callback.onError("登录返回数据不完整");
                return;
            }
            callback.onSuccess(new LoginResult(token, userId,
                    userinfo.optString("nickname", "微信用户"),
                    userinfo.optString("avatar", ""),
                    userinfo.optBoolean("wechat_bound", defaultWechatBound),
                    payload.optBoolean("account_merged", false),
                    payload.optString("account_merge_message", "")));
        } catch (JSONException error) {
            callback.onError("登录数据解析失败");
        }
    }

    /**
     * Expects the data member to be an array of platform objects and turns it into a list of
     * PlatformConfig. The list delivered to onSuccess is never empty.
     */
    public static void getRewardPlatforms(String token, Callback<java.util.List<PlatformConfig>> callback) {
        request("GET", "/api/rewardad/config", token, null, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONArray platforms = data.optJSONArray("data");
                // A missing data member, or one that is not an array, is reported as an error
                // rather than an empty list.
                if (platforms == null) {
                    callback.onError("服务器未返回广告配置");
                    return;
                }

                java.util.ArrayList<PlatformConfig> result = new java.util.ArrayList<>();
                // Entries that are not JSON objects are skipped silently, so the index of a result
                // entry need not match the server array.
                for (int index = 0; index < platforms.length(); index++) {
                    JSONObject item = platforms.optJSONObject(index);
                    if (item == null) {
                        continue;
                    }
                    PlatformConfig platform = new PlatformConfig(
                            item.optInt("id", 0),
                            item.optString("name", ""),
                            item.optString("task_code", ""),
                            item.optString("platform", ""),
                            item.optInt("daily_limit", 30),
                            item.optInt("used_today", 0),
                            item.optInt("remaining_today", item.optInt("daily_limit", 30)),
                            item.optInt("ad_interval_seconds", 60),
                            item.optLong("next_available_time", 0L),
                            item.optLong("server_time", 0L),
                            item.optString("app_id", ""),
                            item.optString("reward_id", ""),
                            item.optString("verify_mode", "server"),
                            item.optDouble("reward_amount", 0.0),
                            item.optBoolean("risk_blocked", false),
                            item.optString("risk_message", ""),
                            item.optLong("risk_until", 0L)
                    );
                    // Entries without a positive id or a non-blank task_code are dropped, because
                    // createOrder needs the id and getRewardPlatform matches on the task code.
                    if (platform.id > 0 && !platform.taskCode.trim().isEmpty()) {
                        result.add(platform);
                    }
                }

                // An empty list after filtering becomes an error, so every successful result holds
                // at least one usable platform.
                if (result.isEmpty()) {
                    callback.onError("激励广告任务暂未就绪，请管理员检查后台配置");
                } else {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Picks the first platform in server order whose taskCode is exactly "task_1" and whose
     * platform matches one of the three listed values, ignoring case. Errors from
     * getRewardPlatforms pass through. If nothing matches, the caller gets a fixed error.
     */
    public static void getRewardPlatform(String token, Callback<PlatformConfig> callback) {
        getRewardPlatforms(token, new Callback<java.util.List<PlatformConfig>>() {
            @Override
            public void onSuccess(java.util.List<PlatformConfig> data) {
                for (PlatformConfig item : data) {
                    if ("task_1".equals(item.taskCode)
                            && ("youlianghui".equalsIgnoreCase(item.platform)
                                    || "gdt".equalsIgnoreCase(item.platform)
                                    || "qq".equalsIgnoreCase(item.platform))) {
                        callback.onSuccess(item);
                        return;
                    }
                }
                callback.onError("广告一未配置或未启用");
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Opens an ad order for a platform id from the config list. The id is sent as decimal text.
     */
    public static void createOrder(String token, int platformId, String deviceId, String rewardType,
                                   Callback<OrderResult> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("platform_id", String.valueOf(platformId));
        params.put("device_id", deviceId);
        params.put("reward_type", rewardType);
        request("POST", "/api/rewardad/create", token, params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject payload = data.optJSONObject("data");
                // A missing data object gives an empty order number and takes the error branch, so
                // payload cannot be null where the result is built.
                String orderNo = payload == null ? "" : payload.optString("order_no", "");
                if (orderNo.isEmpty()) {
                    callback.onError("创建广告订单失败");
                    return;
                }
                // The server's reward_type wins. When absent, the type the caller asked for is
                // echoed back.
                callback.onSuccess(new OrderResult(orderNo, payload.optString("reward_type", rewardType)));
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Sent as a GET, so order_no travels in the query string. The inner data object is handed over
     * without parsing, and a missing one is an error.
     */
    public static void getRewardOrderStatus(String token, String orderNo,
                                            Callback<JSONObject> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("order_no", orderNo);
        request("GET", "/api/rewardad/status", token, params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject payload = data.optJSONObject("data");
                if (payload == null) {
                    callback.onError("服务器未返回广告验单结果");
                    return;
                }
                callback.onSuccess(payload);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * A null transId is sent as an empty value instead of being left out, so the server always
     * receives the key.
     */
    public static void completeRewardOrder(String token, String orderNo, String transId,
                                           Callback<JSONObject> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("order_no", orderNo);
        params.put("trans_id", transId == null ? "" : transId);
        request("POST", "/api/rewardad/complete", token, params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject payload = data.optJSONObject("data");
                if (payload == null) {
                    callback.onError("服务器未返回答题卡发放结果");
                    return;
                }
                callback.onSuccess(payload);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * ecpm is sent as decimal integer text. Success requires the server to return a data object.
     */
    public static void reportRewardEcpm(String token, String orderNo, int ecpm,
                                        Callback<JSONObject> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("order_no", orderNo);
        params.put("ecpm", String.valueOf(ecpm));
        request("POST", "/api/rewardad/reportecpm", token, params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject payload = data.optJSONObject("data");
                if (payload == null) {
                    callback.onError("服务器未确认eCPM记录");
                    return;
                }
                callback.onSuccess(payload);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * A null reason becomes an empty string. The caller receives the whole envelope, because no
     * data member is needed here.
     */
    public static void cancelOrder(String token, String orderNo, String reason,
                                   Callback<JSONObject> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("order_no", orderNo);
        params.put("reason", reason == null ? "" : reason);
        request("POST", "/api/rewardad/cancel", token, params, callback);
    }

    /**
     * Builds WalletResult from the data payload and its optional user object. A missing user
     * object leaves the balance and score at 0.
     */
    public static void getWallet(String token, Callback<WalletResult> callback) {
        request("GET", "/api/rewardad/wallet", token, null, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject payload = data.optJSONObject("data");
                if (payload == null) {
                    callback.onError("钱包数据为空");
                    return;
                }
                JSONObject user = payload.optJSONObject("user");
                // money is read as a yuan amount in double. If it is absent, the balance is 0.0.
                double balanceYuan = user == null ? 0.0 : user.optDouble("money", 0.0);
                int learningPoints = user == null ? 0 : user.optInt("score", 0);
                // The has() test selects the source: with a money key, even money 0, the points
                // come from the balance. For money 0.29 the product 0.29*100 is 28.999999999999996
                // in double, and Math.round gives 29 where a plain int cast would give 28.
                int cashPoints = user != null && user.has("money")
                        ? (int) Math.round(balanceYuan * 100)
                        : payload.optInt("cash_points", 0);
                callback.onSuccess(new WalletResult(
                        payload.optInt("today_reward_ads", 0),
                        payload.optInt("today_makeup_ads", 0),
                        cashPoints,
                        payload.optInt("learning_points", learningPoints),
                        payload.optInt("makeup_ad_progress", 0),
                        payload.optInt("makeup_cards", 0),
                        balanceYuan,
                        payload.optDouble("pending_withdrawal", 0.0),
                        payload.optInt("withdraw_count", 0),
                        payload.optDouble("next_min_withdrawal", 0.3),
                        payload.optString("withdraw_tier", "首次体验提现"),
                        payload.optBoolean("wechat_bound", false),
                        payload.optBoolean("wechat_no_confirm_authorized", false),
                        payload.optString("wechat_authorization_state", "")
                ));
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Fetches today's sign-in state. Parsing and defaults are shared with checkIn and makeup
     * through parseSignStatus.
     */
    public static void getSignStatus(String token, Callback<SignStatus> callback) {
        request("GET", "/api/signin/status", token, null, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject payload = data.optJSONObject("data");
                if (payload == null) {
                    callback.onError("签到数据为空");
                    return;
                }
                callback.onSuccess(parseSignStatus(payload));
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * A null month is still sent, as an empty month= query value. The server's echo of month falls
     * back to the requested value.
     */
    public static void getMonthCalendar(String token, String month,
                                        Callback<MonthCalendar> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("month", month == null ? "" : month);
        request("GET", "/api/signin/calendar", token, params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject payload = data.optJSONObject("data");
                if (payload == null) {
                    callback.onError("签到月历数据为空");
                    return;
                }
                JSONArray items = payload.optJSONArray("days");
                java.util.List<CalendarDay> days = new java.util.ArrayList<>();
                if (items != null) {
                    // Non-object entries are skipped, and the server's order is kept.
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        if (item == null) {
                            continue;
                        }
                        days.add(new CalendarDay(
                                item.optString("date", ""),
                                item.optInt("day", 0),
                                item.optString("status", "outside"),
                                item.optString("sign_type", ""),
                                item.optInt("score", 0),
                                item.optBoolean("can_makeup", false)
                        ));
                    }
                }
                // When the server omits days_in_month, the count of parsed days is used. For 30
                // valid entries and no field, daysInMonth is 30.
                callback.onSuccess(new MonthCalendar(
                        payload.optString("month", month == null ? "" : month),
                        payload.optString("today", ""),
                        payload.optInt("first_weekday", 1),
                        payload.optInt("days_in_month", days.size()),
                        payload.optString("challenge_start", ""),
                        payload.optString("challenge_end", ""),
                        payload.optInt("makeup_days_back", 7),
                        days
                ));
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * The empty map encodes to an empty body, so this POST goes out with zero-length content and
     * only the token identifies the user.
     */
    public static void checkIn(String token, Callback<SignStatus> callback) {
        request("POST", "/api/signin/checkin", token, new LinkedHashMap<String, String>(),
                statusCallback(callback));
    }

    /**
     * date is sent exactly as given, without formatting or validation on this side.
     */
    public static void makeup(String token, String date, Callback<SignStatus> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("date", date);
        request("POST", "/api/signin/makeup", token, params, statusCallback(callback));
    }

    /**
     * Callback shared by checkIn and makeup. It applies the same missing-data check and parser as
     * getSignStatus, so every sign-in call reports errors the same way.
     */
    private static Callback<JSONObject> statusCallback(final Callback<SignStatus> callback) {
        return new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject payload = data.optJSONObject("data");
                if (payload == null) {
                    callback.onError("签到数据为空");
                    return;
                }
                callback.onSuccess(parseSignStatus(payload));
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        };
    }

    /**
     * Fills defaults for absent keys: 365 target days, a makeup limit of 12, and 3 ads required
     * per makeup. A missing missed_dates array gives null here, and the SignStatus constructor
     * replaces it with an empty array.
     */
    private static SignStatus parseSignStatus(JSONObject payload) {
        return new SignStatus(
                payload.optBoolean("signed_today", false),
                payload.optInt("signed_days", 0),
                payload.optInt("target_days", 365),
                payload.optInt("streak_days", 0),
                payload.optInt("learning_points", 0),
                payload.optInt("makeup_cards", 0),
                payload.optInt("makeup_used", 0),
                payload.optInt("makeup_limit", 12),
                payload.optInt("makeup_ad_progress", 0),
                payload.optInt("makeup_ads_required", 3),
                payload.optBoolean("travel_eligible", false),
                payload.optString("challenge_start", ""),
                payload.optString("challenge_end", ""),
                payload.optJSONArray("missed_dates")
        );
    }

    /**
     * Sends a wallet withdrawal with a fixed method, a fixed account label and a device type of
     * ANDROID. A null deviceId becomes an empty value.
     */
    public static void withdraw(String token, double amountYuan, String deviceId,
                                Callback<JSONObject> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        // Locale.US fixes the decimal separator to a dot on every device, and %.2f rounds to
        // cents: 0.3 is sent as "0.30" and 1.234 as "1.23".
        params.put("amount", String.format(Locale.US, "%.2f", amountYuan));
        params.put("method", "wechat");
        params.put("account", "微信授权账号");
        params.put("device_id", deviceId == null ? "" : deviceId);
        params.put("device_type", "ANDROID");
        request("POST", "/api/rewardad/withdraw", token, params, callback);
    }

    /**
     * Returns the raw envelope. Interpreting the authorization state is left to the caller.
     */
    public static void getWechatAuthorizationStatus(String token, Callback<JSONObject> callback) {
        request("GET", "/api/wechattransfer/authstatus", token, null, callback);
    }

    /**
     * Sends the same device fields as withdraw, and a null deviceId becomes empty. The envelope is
     * passed through unparsed.
     */
    public static void startWechatAuthorization(String token, String deviceId,
                                                Callback<JSONObject> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("device_id", deviceId == null ? "" : deviceId);
        params.put("device_type", "ANDROID");
        request("POST", "/api/wechattransfer/authorize", token, params, callback);
    }

    /**
     * After a successful envelope this never reports an error: a missing data array becomes an
     * empty JSONArray.
     */
    public static void getWithdrawals(String token, Callback<JSONArray> callback) {
        request("GET", "/api/rewardad/withdrawals", token, null, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONArray records = data.optJSONArray("data");
                callback.onSuccess(records == null ? new JSONArray() : records);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Turns the promotion center payload into PromotionCenter. Every absent key gets the fixed
     * fallback shown, for example min_withdrawal 100, dynamic_rate 10, and both enabled flags
     * true.
     */
    public static void getPromotionCenter(String token, Callback<PromotionCenter> callback) {
        request("GET", "/api/promotion/center", token, null, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject payload = data.optJSONObject("data");
                if (payload == null) {
                    callback.onError("推广中心数据为空");
                    return;
                }
                callback.onSuccess(new PromotionCenter(
                        payload.optString("invite_code", ""),
                        payload.optString("share_url", ""),
                        payload.optString("share_text", ""),
                        payload.optInt("total_invited", 0),
                        payload.optInt("effective_invited", 0),
                        payload.optInt("month_new", 0),
                        payload.optInt("total_ads", 0),
                        payload.optDouble("pending_commission", 0),
                        payload.optDouble("available_commission", 0),
                        payload.optDouble("frozen_commission", 0),
                        payload.optDouble("withdrawn_commission", 0),
                        payload.optDouble("reward_amount", 5),
                        payload.optDouble("min_withdrawal", 100),
                        payload.optInt("effective_active_days", 7),
                        payload.optInt("effective_daily_ads", 5),
                        payload.optInt("effective_window_days", 30),
                        payload.optInt("bind_hours", 72),
                        payload.optInt("settle_delay_months", 0),
                        payload.optBoolean("promotion_enabled", true),
                        payload.optBoolean("dynamic_enabled", true),
                        payload.optDouble("dynamic_rate", 10),
                        payload.optBoolean("has_inviter", false),
                        payload.optString("bound_invite_code", "")
                ));
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Runs without a token, so it can be called before login. The server compares the sent
     * version_code with what it has and reports whether to update.
     */
    public static void checkAppUpdate(int currentVersionCode, Callback<AppUpdate> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("version_code", String.valueOf(currentVersionCode));
        params.put("platform", "android");
        request("GET", "/api/update/check", "", params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject updateData = data.optJSONObject("data");
                if (updateData == null) {
                    callback.onError("版本信息为空");
                    return;
                }
                callback.onSuccess(new AppUpdate(
                        updateData.optBoolean("has_update", false),
                        updateData.optInt("version_code", 0),
                        updateData.optString("version_name", ""),
                        updateData.optString("apk_url", ""),
                        updateData.optString("content", ""),
                        updateData.optBoolean("force_update", false)
                ));
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Fetches splash settings without a token. If enabled is missing it defaults to true, and if
     * duration_ms is missing it defaults to 1200.
     */
    public static void getSplashConfig(Callback<SplashConfig> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        // The current time in milliseconds makes each request URL unique, so a response cached for
        // an earlier URL cannot be reused.
        params.put("_t", String.valueOf(System.currentTimeMillis()));
        request("GET", "/api/index/splash", "", params, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONObject payload = data.optJSONObject("data");
                if (payload == null) {
                    callback.onError("启动图配置为空");
                    return;
                }
                callback.onSuccess(new SplashConfig(
                        payload.optBoolean("enabled", true),
                        payload.optString("image_url", ""),
                        payload.optLong("duration_ms", 1200L),
                        payload.optString("updated_at", ""),
                        payload.optString("customer_service_url", "")
                ));
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * The invite code is trimmed but not upper-cased, unlike the login paths. A null code is sent
     * as empty.
     */
    public static void bindPromotionCode(String token, String inviteCode, Callback<JSONObject> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("invite_code", inviteCode == null ? "" : inviteCode.trim());
        request("POST", "/api/promotion/bind", token, params, callback);
    }

    /**
     * The three promotion lists all go through requestArray, so each yields an empty array when
     * the server sends no data array.
     */
    public static void getPromotionInvitees(String token, Callback<JSONArray> callback) {
        requestArray("/api/promotion/invitees", token, callback);
    }

    public static void getPromotionCommissions(String token, Callback<JSONArray> callback) {
        requestArray("/api/promotion/commissions", token, callback);
    }

    public static void getPromotionWithdrawals(String token, Callback<JSONArray> callback) {
        requestArray("/api/promotion/withdrawals", token, callback);
    }

    /**
     * Uses the same two-decimal Locale.US amount format as withdraw, with no other fields.
     */
    public static void promotionWithdraw(String token, double amountYuan, Callback<JSONObject> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("amount", String.format(Locale.US, "%.2f", amountYuan));
        request("POST", "/api/promotion/withdraw", token, params, callback);
    }

    /**
     * Sends the fixed confirmation value DELETE with the token. The caller gets the raw envelope.
     */
    public static void cancelAccount(String token, Callback<JSONObject> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("confirm", "DELETE");
        request("POST", "/api/user/cancelaccount", token, params, callback);
    }

    /**
     * before is sent as decimal text in the query string.
     */
    public static void getMineHistory(String token, String section, long before,
                                      Callback<JSONObject> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("before", Long.toString(before));
        // section is joined into the path as given, without URL encoding, so it must already be a
        // valid path segment.
        request("GET", "/api/minehistory/" + section, token, params, callback);
    }

    /**
     * Shared GET helper for endpoints whose data member is an array. A missing or non-array data
     * member gives an empty JSONArray instead of an error.
     */
    private static void requestArray(String path, String token, Callback<JSONArray> callback) {
        request("GET", path, token, null, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONArray payload = data.optJSONArray("data");
                callback.onSuccess(payload == null ? new JSONArray() : payload);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Only this method touches EXECUTOR. The body runs on the worker thread and reaches the caller
     * only through postSuccess or postError.
     */
    private static void request(final String method, final String path, final String token,
                                final Map<String, String> params, final Callback<JSONObject> callback) {
        EXECUTOR.execute(() -> {
            // Tries each base URL in turn; only network failures fall through to the next one.
            String lastNetworkError = "网络连接失败";
            for (String baseUrl : AppConfig.API_BASE_URLS) {
                try {
                    JSONObject response = executeRequest(baseUrl, method, path, token, params);
                    // A missing or non-numeric code reads as 0 and is treated as a failure. Only 1
                    // counts as success.
                    int code = response.optInt("code", 0);
                    if (code == 1) {
                        // The whole envelope is delivered, not just data. The typed wrappers above
                        // unwrap data themselves.
                        postSuccess(callback, response);
                    } else {
                        String message = response.optString("msg", "").trim();
                        if (message.isEmpty()) {
                            // An envelope like {"code":0} with no msg becomes a message that
                            // includes the code, so the failure is still reported with some
                            // detail.
                            message = "服务器请求失败（code=" + code + "）";
                        }
                        postError(callback, message);
                    }
                    // Any parsed envelope, success or business error, ends the attempt. Later base
                    // URLs are tried only after IOException.
                    return;
                } catch (IOException error) {
                    // IOException covers connect and read timeouts, a malformed URL, and the
                    // empty-body case raised by executeRequest. The loop then moves to the next
                    // base URL.
                    lastNetworkError = error.getMessage() == null ? "网络连接失败" : error.getMessage();
                } catch (JSONException error) {
                    // A body that is not valid JSON stops the loop at once. Other base URLs are
                    // not tried.
                    postError(callback, "服务器返回数据格式不正确");
                    return;
                }
            }
            // Reached only when every base URL threw IOException. The caller sees the last one's
            // message.
            postError(callback, lastNetworkError);
        });
    }

    /**
     * Performs one HTTP exchange against a single base URL and parses the body as a JSON object.
     * It throws IOException for transport problems or an empty body, and JSONException for
     * unparsable text.
     */
    private static JSONObject executeRequest(String baseUrl, String method, String path,
                                             String token, Map<String, String> params)
            throws IOException, JSONException {
        String body = encodeParams(params);
        String urlText = baseUrl + path;
        // Only GET puts the parameters in the query string. POST sends them as the body below, and
        // no other method is used by this class.
        if ("GET".equals(method) && !body.isEmpty()) {
            urlText = urlText + "?" + body;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(urlText).openConnection();
        connection.setRequestMethod(method);
        // Connect timeout of 8 s and read timeout of 10 s. Hitting either raises an IOException,
        // so request moves on to the next base URL.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "IdiomGuide-Android/1.20.6");
        // The session token travels in a header named token. It is left out when null or empty.
        if (token != null && !token.isEmpty()) {
            connection.setRequestProperty("token", token);
        }
        if ("POST".equals(method)) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length streaming declares the exact byte count in advance, so the connection
            // does not buffer the body. The length must be the UTF-8 byte count, not the character
            // count.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(bytes);
            }
        }

        int status = connection.getResponseCode();
        // Statuses from 200 to 399 read the normal stream, and other statuses read the error
        // stream. A JSON error body at, for example, HTTP 500 is still parsed and its msg
        // reported. A null error stream reads as empty.
        InputStream input = status >= 200 && status < 400
                ? connection.getInputStream()
                : connection.getErrorStream();
        String text = readFully(input);
        // Disconnects only after the body has been fully read, because reading needs the open
        // connection.
        connection.disconnect();
        // An empty body counts as a network failure rather than a format error, so the next base
        // URL gets a try.
        if (text == null || text.trim().isEmpty()) {
            throw new IOException("服务器返回空内容（HTTP " + status + "）");
        }
        // Throws JSONException if the text is not a JSON object. request reports this as a data
        // format error.
        return new JSONObject(text);
    }

    /**
     * Encodes entries in the map's insertion order, which the LinkedHashMap callers keep stable.
     * For order_no "A+1" and trans_id null the result is "order_no=A%2B1&trans_id=". A space
     * becomes '+'. Null or empty maps give "".
     */
    private static String encodeParams(Map<String, String> params) throws IOException {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            builder.append('=');
            builder.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    /**
     * Reads the stream as UTF-8 and joins the lines without separators. JSON parsing does not
     * depend on whitespace between tokens. A null stream gives "", which executeRequest treats as
     * an empty body.
     */
    private static String readFully(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * Turns a missing or non-object member into a JSONException, so parseLoginResult can handle
     * every structural problem in its single catch.
     */
    private static JSONObject requireObject(JSONObject parent, String name) throws JSONException {
        JSONObject object = parent.optJSONObject(name);
        if (object == null) {
            throw new JSONException("Missing object: " + name);
        }
        return object;
    }

    /**
     * Hands the value over unchanged on the main thread. Only error messages are rewritten.
     */
    private static <T> void postSuccess(Callback<T> callback, T data) {
        MAIN_HANDLER.post(() -> callback.onSuccess(data));
    }

    /**
     * Every message from request goes through UserMessage.friendly before the callback sees it,
     * and this happens on the main thread.
     */
    private static void postError(Callback<?> callback, String message) {
        MAIN_HANDLER.post(() -> callback.onError(UserMessage.friendly(message)));
    }
}
