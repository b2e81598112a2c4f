/*
 * Runs one rewarded video ad tied to a server-side reward order and suspends the caller until a
 * single RewardAdResult is known. The flow checks privacy consent, initializes and starts the ad
 * SDK once per process, and validates the platform config. It then creates a server order and
 * loads and shows the ad with the order number attached as custom verification data. After the
 * reward callback, the outcome comes from polling the order status, with a client-side receipt as
 * a fallback for non-cash rewards. Every outcome goes through a local finish so the continuation
 * resumes at most once, and unrewarded closes, SDK errors and coroutine cancellation void the
 * order.
 */
package com.sysalio.quizreward.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions
import com.qq.e.comm.managers.GDTAdSdk
import com.qq.e.comm.util.AdError
import com.sysalio.idiomguide.ApiClient
import com.sysalio.idiomguide.DeviceIdProvider
import com.sysalio.idiomguide.PrivacyManager
import com.sysalio.idiomguide.SessionManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class GdtRewardAdGateway(private val activity: Activity) : RewardAdGateway {
    override suspend fun showRewarded(
        platform: ApiClient.PlatformConfig,
        rewardType: String,
        sessionId: String
    ): RewardAdResult = suspendCancellableCoroutine { continuation ->
        val session = SessionManager(activity)
        // Picks the reward label used inside every user-facing message; any type other than
        // "makeup" or "cash" falls to the default label.
        val rewardName = when (rewardType) {
            "makeup" -> "补签卡"
            "cash" -> "收益"
            else -> "答题卡"
        }
        // Shared guard: the first finish call flips it, and the polling and receipt helpers check
        // it to stop issuing requests once a result exists.
        val finished = AtomicBoolean(false)
        val mainHandler = Handler(Looper.getMainLooper())
        // Empty until createOrder succeeds; cancel, confirm, poll and eCPM reporting all do
        // nothing while it is blank.
        var orderNo = ""
        // Set by the first onReward; once true the order is no longer cancelled on close or
        // coroutine cancellation.
        var rewarded = false
        var ad: RewardVideoAD? = null
        // compareAndSet lets only the first of the competing outcomes (close, error, poll,
        // receipt, start failure) resume the coroutine; later calls are dropped without effect.
        fun finish(result: RewardAdResult) {
            if (finished.compareAndSet(false, true) && continuation.isActive) continuation.resume(result)
        }
        // The server response is ignored both ways, and the reason string lets the server tell
        // closes, SDK errors (with their code) and cancellation apart.
        fun cancelOrder(reason: String) {
            if (orderNo.isNotBlank() && !rewarded) {
                ApiClient.cancelOrder(session.getToken(), orderNo, reason, object : ApiClient.Callback<org.json.JSONObject> {
                    override fun onSuccess(data: org.json.JSONObject) = Unit
                    override fun onError(message: String) = Unit
                })
            }
        }
        // Sends the SDK transaction id as a client-side receipt; it counts as success if the
        // server reports credited or status 2 and fails with a message otherwise, so either way
        // the flow ends here.
        fun confirmSdkReward(transId: String) {
            if (finished.get() || orderNo.isBlank()) return
            ApiClient.completeRewardOrder(session.getToken(), orderNo, transId, object : ApiClient.Callback<org.json.JSONObject> {
                override fun onSuccess(data: org.json.JSONObject) {
                    if (data.optBoolean("credited", false) || data.optInt("status", 0) == 2) {
                        finish(RewardAdResult(true, orderNo))
                    } else {
                        finish(RewardAdResult(false, null, message = "广告已完成，但服务器未确认${rewardName}发放"))
                    }
                }
                override fun onError(message: String) {
                    finish(RewardAdResult(false, null, message = "${rewardName}发放失败：$message"))
                }
            })
        }
        // Polls the order status every 500 ms: status 2 succeeds, 3 means the order was voided,
        // and any other status or a request error goes to retry.
        fun pollServerVerification(attempt: Int = 0, transId: String = "", clientReceiptSubmitted: Boolean = false) {
            if (finished.get() || orderNo.isBlank()) return
            ApiClient.getRewardOrderStatus(session.getToken(), orderNo, object : ApiClient.Callback<org.json.JSONObject> {
                override fun onSuccess(data: org.json.JSONObject) {
                    when (data.optInt("status", 0)) {
                        2 -> finish(RewardAdResult(true, orderNo))
                        3 -> finish(RewardAdResult(false, null, message = "广告订单已作废，本次不发放${rewardName}"))
                        else -> retry()
                    }
                }
                override fun onError(message: String) = retry()
                private fun retry() {
                    // Without a client receipt, attempts 0 to 3 reschedule and attempt 4, after
                    // about 2 s of delays, hands over to confirmSdkReward, ending the polling.
                    // With clientReceiptSubmitted (cash) the receipt is never sent, and attempt 20
                    // gives up after 21 requests and about 10 s of delays.
                    if (attempt >= 4 && !clientReceiptSubmitted) confirmSdkReward(transId)
                    else if (attempt >= 20) finish(RewardAdResult(false, null, message = "广告已完成，但${rewardName}同步失败，请重新进入首页后查看"))
                    else mainHandler.postDelayed({ pollServerVerification(attempt + 1, transId, clientReceiptSubmitted) }, 500)
                }
            })
        }
        fun createAndShowAd() {
            // Only server-verified orders are supported; the comparison ignores case, so "SERVER"
            // passes too.
            if (!platform.verifyMode.equals("server", true)) {
                finish(RewardAdResult(false, null, message = "后台广告位尚未启用服务端验证"))
                return
            }
            // The configured app id must equal APP_ID, the one the SDK is initialized with once
            // per process.
            if (platform.appId != APP_ID || platform.rewardId.isBlank()) {
                finish(RewardAdResult(false, null, message = "广告一的 App ID 或广告位配置不匹配"))
                return
            }
            ApiClient.createOrder(
                session.getToken(),
                platform.id,
                DeviceIdProvider.getOrCreate(activity),
                rewardType,
                object : ApiClient.Callback<ApiClient.OrderResult> {
                    override fun onSuccess(order: ApiClient.OrderResult) {
                        // Stored before the ad exists so the verification options and every later
                        // callback see the order number.
                        orderNo = order.orderNo
                        val adRewardId = if (platform.rewardId.isNotBlank()) platform.rewardId else "YOUR_GDT_REWARD_POS_ID"
                        // The ad reference is only published after loading has been requested
                        ad = RewardVideoAD(
                            activity,
                            adRewardId,
                            object : RewardVideoADListener {
                                // Per-ad flags: shown stops a second showAD when both the load and
                                // cache callbacks arrive, and ecpmReported keeps overlapping retry
                                // chains from reporting twice.
                                private var shown = false
                                private var ecpmReported = false

                                private fun showWhenReady() {
                                    // Callbacks fired while the constructor-plus-apply expression
                                    // is still running find ad null and return; the later
                                    // onVideoCached then gives another chance to show.
                                    val current = ad ?: return
                                    if (!shown && current.isValid && !current.hasShown()) {
                                        shown = true
                                        current.showAD()
                                    }
                                }

                                private fun reportEcpmWhenReady(attempt: Int = 0) {
                                    if (ecpmReported || orderNo.isBlank()) return
                                    val current = ad ?: return
                                    // A throwing eCPM getter is treated as 0, which only means not
                                    // ready yet and leads to another try.
                                    val ecpm = runCatching { current.ecpm }.getOrDefault(0)
                                    Log.e("GdtRewardEcpm", "attempt=$attempt, ecpm=$ecpm, orderNo=$orderNo")
                                    if (ecpm > 0) {
                                        ecpmReported = true
                                        ApiClient.reportRewardEcpm(
                                            session.getToken(),
                                            orderNo,
                                            ecpm,
                                            object : ApiClient.Callback<org.json.JSONObject> {
                                                override fun onSuccess(data: org.json.JSONObject) {
                                                    Log.e("GdtRewardEcpm", "reported=true, ecpm=$ecpm, orderNo=$orderNo")
                                                }
                                                override fun onError(message: String) {
                                                    // Clearing the flag lets a later trigger (expose,
                                                    // show or reward) try the report again.
                                                    ecpmReported = false
                                                    Log.e("GdtRewardEcpm", "reported=false, message=$message, orderNo=$orderNo")
                                                }
                                            }
                                        )
                                    } else if (attempt < 10) {
                                        // One chain retries up to 10 times 500 ms apart, so it
                                        // reads eCPM at most 11 times over about 5 s and then
                                        // stops without reporting.
                                        mainHandler.postDelayed({ reportEcpmWhenReady(attempt + 1) }, 500)
                                    }
                                }

                                override fun onADLoad() = showWhenReady()
                                override fun onVideoCached() = showWhenReady()
                                override fun onADShow() {
                                    // Delayed 300 ms to give the SDK time to provide eCPM after
                                    // showing.
                                    mainHandler.postDelayed({ reportEcpmWhenReady() }, 300)
                                }
                                override fun onADExpose() = reportEcpmWhenReady()
                                override fun onReward(map: Map<String, Any>?) {
                                    if (rewarded) return
                                    rewarded = true
                                    reportEcpmWhenReady()
                                    // transId stays "" when the SDK map is null or lacks the key;
                                    // it is only sent by the receipt fallback.
                                    val transId = map?.get("transId") ?: ""
                                    // Cash rewards rely on server verification alone: marking the
                                    // receipt as already submitted disables the fallback in retry.
                                    if (rewardType == "cash") {
                                        pollServerVerification(transId = transId.toString(), clientReceiptSubmitted = true)
                                    } else {
                                        pollServerVerification(transId = transId.toString())
                                    }
                                }
                                override fun onADClose() {
                                    // A close after the reward does nothing here; the polling
                                    // already under way decides the result.
                                    if (!rewarded) {
                                        cancelOrder("closed_without_reward")
                                        finish(RewardAdResult(false, null, message = "需要完整观看广告才能获得${rewardName}"))
                                    }
                                }
                                override fun onError(error: AdError?) {
                                    // A null error still cancels the order, with code 0 in the
                                    // reason and a default message.
                                    cancelOrder("sdk_error_${error?.errorCode ?: 0}")
                                    finish(RewardAdResult(false, null, message = error?.errorMsg ?: "广告加载失败"))
                                }
                                override fun onADClick() = Unit
                                override fun onVideoComplete() = Unit
                            },
                            true
                        ).apply {
                            // customData carries the order number so the server-side reward
                            // callback can be matched to this order, and the user id ties it to
                            // the session.
                            setServerSideVerificationOptions(
                                ServerSideVerificationOptions.Builder()
                                    .setUserId(session.getUserId())
                                    .setCustomData(orderNo)
                                    .build()
                            )
                            loadAD()
                        }
                    }
                    override fun onError(message: String) {
                        finish(RewardAdResult(false, null, message = message))
                    }
                }
            )
        }
        // Without consent nothing is initialized or requested, and the coroutine resumes at once.
        if (!PrivacyManager.hasAcceptedPrivacy(activity)) {
            continuation.resume(RewardAdResult(false, null, message = "请先阅读并同意隐私政策后再观看广告"))
        } else {
            // Fast path once the SDK has started in this process; the personalization setting is
            // reapplied on each call.
            if (sdkReady) {
                PrivacyManager.applyPersonalizedAdSetting(activity)
                createAndShowAd()
            } else {
                // The lock plus the volatile flag make initWithoutStart run only once even when
                // calls race; start is still called on each call until one succeeds.
                synchronized(sdkLock) {
                    if (!sdkInitialized) {
                        PrivacyManager.applyPersonalizedAdSetting(activity)
                        GDTAdSdk.initWithoutStart(activity.applicationContext, APP_ID)
                        sdkInitialized = true
                    }
                }
                GDTAdSdk.start(object : GDTAdSdk.OnStartListener {
                    override fun onStartSuccess() {
                        sdkReady = true
                        // Creates the order and loads the ad from the main thread, the same thread
                        // the Handler-based retries use.
                        activity.runOnUiThread { createAndShowAd() }
                    }
                    override fun onStartFailed(e: Exception?) {
                        finish(RewardAdResult(false, null, message = "广告服务启动失败：${e?.message ?: "未知原因"}"))
                    }
                })
            }
            // cancelOrder voids the order only if one was created and no reward has arrived.
            continuation.invokeOnCancellation { cancelOrder("coroutine_cancelled") }
        }
    }
    /**
     * Process-wide SDK state shared by every gateway instance.
     */
    companion object {
        private const val APP_ID = "YOUR_GDT_APP_ID"
        @Volatile private var sdkInitialized = false
        @Volatile private var sdkReady = false
        private val sdkLock = Any()
    }
}
