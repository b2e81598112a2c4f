/*
 * Plays one rewarded video through GroMore mediation and turns everything that happens into a
 * single RewardAdResult for a suspending caller. show wraps the whole flow in a cancellable
 * coroutine. It checks privacy consent and the platform config, starts the SDK, gets an order
 * number (created on the server or passed in), then loads and shows the ad. When the SDK reports a
 * reward, it confirms the order with the server and polls its status. Local closures share
 * orderNo, rewarded, rewardAd, an AtomicBoolean and a RewardCompletionGate, and every exit goes
 * through finish, so the continuation resumes at most once.
 */
package com.sysalio.quizreward.ads

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.sysalio.idiomguide.ApiClient
import com.sysalio.idiomguide.DeviceIdProvider
import com.sysalio.idiomguide.PrivacyManager
import com.sysalio.idiomguide.SessionManager
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Holds the Activity so it can read the session, build the ad native, show the video and check
 * isFinishing or isDestroyed before each UI step.
 */
internal class GroMoreRewardAdGateway(private val activity: Activity) : RewardAdGateway {

    /**
     * Passes a null prepared order, so loadAd creates a fresh server order before loading the ad.
     */
    override suspend fun showRewarded(
        platform: ApiClient.PlatformConfig,
        rewardType: String,
        sessionId: String,
    ): RewardAdResult = show(platform, rewardType, null)

    /**
     * Reuses an order created elsewhere, so loadAd goes straight to showOrder with orderNo, and
     * the reward type is fixed to cash.
     */
    override suspend fun showPreparedWheelAd(
        platform: ApiClient.PlatformConfig,
        orderNo: String,
    ): RewardAdResult = show(platform, "cash", orderNo)

    private suspend fun show(
        platform: ApiClient.PlatformConfig,
        rewardType: String,
        preparedOrder: String?,
    ): RewardAdResult = suspendCancellableCoroutine { continuation ->
        val session = SessionManager(activity)
        val token = session.getToken()
        val userId = session.getUserId()
        val recovery = RewardOrderRecovery(activity)
        // Set once by compareAndSet in finish; every callback checks it so that late SDK or
        // network replies after completion do nothing.
        val finished = AtomicBoolean(false)
        val gate = RewardCompletionGate()
        val mainHandler = Handler(Looper.getMainLooper())
        // Stays empty until showOrder runs; cancelOrder, pollCredit and reportShowEcpm all return
        // early while it is blank.
        var orderNo = ""
        var rewarded = false
        var rewardAd: TTRewardVideoAd? = null

        // Every outcome is stored in gate first, and the coroutine resumes only once gate.ready()
        // agrees; onAdClose calls finish again with the stored result, so an early credit can wait
        // for the player to close.
        fun finish(result: RewardAdResult) {
            gate.result = result
            if (!gate.ready()) return
            if (finished.compareAndSet(false, true)) {
                // Drops the pending 30 s load timeout, the 1.5 s close check and any queued poll
                // or eCPM retries, so none of them fires after the result is delivered.
                mainHandler.removeCallbacksAndMessages(null)
                recovery.release(orderNo)
                if (result.completed) recovery.remove(orderNo)
                // Destroy is posted to the main looper because finish can run on a network
                // callback thread; runCatching keeps an SDK failure from blocking the resume
                // below.
                mainHandler.post { runCatching { rewardAd?.mediationManager?.destroy() } }
                if (continuation.isActive) continuation.resume(result)
            }
        }

        fun cancelOrder(reason: String) {
            // Once a valid reward has arrived the order is left open, so a close, timeout or show
            // failure never cancels a rewarded order.
            if (orderNo.isBlank() || rewarded) return
            ApiClient.cancelOrder(token, orderNo, reason, object : ApiClient.Callback<org.json.JSONObject> {
                override fun onSuccess(data: org.json.JSONObject) { recovery.remove(orderNo) }
                override fun onError(message: String) {}
            })
        }

        // Keeps asking the server for the order status: 2 finishes as credited, 3 finishes as
        // voided, and anything else or an error retries after 500 ms. Attempts 0 through 30 give
        // up to 31 requests, about 15 s; after that it finishes as not completed but still returns
        // orderNo.
        fun pollCredit(attempt: Int = 0) {
            // Any stored result, even one waiting on the gate, stops further polling.
            if (finished.get() || gate.result != null || orderNo.isBlank()) return
            ApiClient.getRewardOrderStatus(token, orderNo, object : ApiClient.Callback<org.json.JSONObject> {
                override fun onSuccess(data: org.json.JSONObject) {
                    when (data.optInt("status", 0)) {
                        2 -> finish(RewardAdResult(true, orderNo, null, extractPoints(data)))
                        3 -> finish(RewardAdResult(false, null, "广告订单已作废，本次不发放奖励"))
                        else -> retry()
                    }
                }
                override fun onError(message: String) {
                    retry()
                }
                private fun retry() {
                    if (attempt >= 30) {
                        finish(RewardAdResult(false, orderNo, "广告已完成，服务端仍在验证，请稍后刷新查看"))
                    } else {
                        mainHandler.postDelayed({ pollCredit(attempt + 1) }, 500)
                    }
                }
            })
        }

        // Reports the completed view right away; a reply with credited true or status 2 finishes
        // at once, and any other reply or an error falls back to pollCredit.
        fun submitClientReward() {
            ApiClient.completeRewardOrder(token, orderNo, "", object : ApiClient.Callback<org.json.JSONObject> {
                override fun onSuccess(data: org.json.JSONObject) {
                    if (data.optBoolean("credited", false) || data.optInt("status", 0) == 2) {
                        finish(RewardAdResult(true, orderNo, null, extractPoints(data)))
                    } else {
                        pollCredit()
                    }
                }
                override fun onError(message: String) { pollCredit() }
            })
        }

        fun showOrder(number: String) {
            orderNo = number
            // The order is recorded with recovery before the checks below, so even an order that
            // is abandoned at once gets its matching release.
            recovery.created(orderNo)
            if (finished.get() || !continuation.isActive || activity.isFinishing || activity.isDestroyed) {
                recovery.release(orderNo)
                return
            }
            val mediationSlot = MediationAdSlot.Builder()
                .setMuted(true)
                .setRewardName("积分")
                .setRewardAmount(1)
                .setBidNotify(true)
                .setExtraObject("gromoreExtra", orderNo)
                .setExtraObject("show_adn_load_error_detail", true)
                .build()
            val slot = AdSlot.Builder()
                .setCodeId("YOUR_GROMORE_REWARD_ID")
                .setOrientation(1)
                .setUserID(userId)
                .setRewardName("积分")
                .setRewardAmount(1)
                .setMediationAdSlot(mediationSlot)
                .build()
            TTAdSdk.getAdManager().createAdNative(activity).loadRewardVideoAd(
                slot,
                object : TTAdNative.RewardVideoAdListener {
                    override fun onError(code: Int, message: String?) {
                        gate.closed = true
                        cancelOrder("gromore_error_$code")
                        finish(RewardAdResult(false, null, message ?: "广告加载失败"))
                    }
                    override fun onRewardVideoCached() {}
                    // Both the cached and the loaded callbacks try to show; the shown flag makes
                    // sure only the first ready ad is displayed.
                    override fun onRewardVideoCached(ad: TTRewardVideoAd?) { showWhenReady(ad) }
                    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) { showWhenReady(ad) }
                    private var shown = false
                    private fun showWhenReady(ad: TTRewardVideoAd?) {
                        if (shown || finished.get() || !continuation.isActive || activity.isFinishing || activity.isDestroyed) return
                        // Returning without setting shown lets a later callback try again once the
                        // mediation manager reports ready.
                        if (ad == null || !ad.mediationManager.isReady) return
                        shown = true
                        gate.shown = true
                        rewardAd = ad
                        ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                            private var ecpmReported = false

                            // Reads the show eCPM up to four times, 250 ms apart, because the
                            // value may not be set yet when onAdShow fires; a missing, non-numeric
                            // or zero value counts as not available.
                            private fun reportShowEcpm(attempt: Int = 0) {
                                if (ecpmReported || orderNo.isBlank()) return
                                val ecpm = runCatching {
                                    ad.mediationManager.showEcpm
                                }.getOrNull()?.ecpm?.toIntOrNull() ?: 0
                                if (ecpm > 0) {
                                    ecpmReported = true
                                    ApiClient.reportRewardEcpm(
                                        token,
                                        orderNo,
                                        ecpm,
                                        object : ApiClient.Callback<org.json.JSONObject> {
                                            override fun onSuccess(data: org.json.JSONObject) {}
                                            override fun onError(message: String) {}
                                        },
                                    )
                                } else if (attempt < 3) {
                                    mainHandler.postDelayed({ reportShowEcpm(attempt + 1) }, 250)
                                }
                            }

                            override fun onAdShow() { reportShowEcpm() }
                            override fun onAdVideoBarClick() {}
                            override fun onVideoComplete() {}
                            override fun onVideoError() {}
                            override fun onSkippedVideo() {}
                            override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?) {}
                            // The rewarded flag makes repeated reward callbacks submit only once,
                            // and recovery.confirmed is called before the network request starts.
                            override fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?) {
                                android.util.Log.i("GroMoreReward", "SDK reward callback valid=$isRewardValid type=$rewardType")
                                if (isRewardValid && !rewarded && !finished.get()) {
                                    rewarded = true
                                    recovery.confirmed(orderNo)
                                    submitClientReward()
                                }
                            }
                            // Waits 1500 ms before treating the close as a loss, so a reward
                            // callback that arrives just after close can still set rewarded and
                            // avoid a cancel.
                            override fun onAdClose() {
                                gate.closed = true
                                gate.result?.let(::finish)
                                mainHandler.postDelayed({
                                    if (!rewarded && !finished.get()) {
                                        cancelOrder("closed_without_reward")
                                        finish(RewardAdResult(false, null, "需要完整观看广告才能获得奖励"))
                                    }
                                }, 1500)
                            }
                        })
                        // A thrown show error is handled like a closed ad: the order is cancelled
                        // and a failure is returned.
                        try {
                            ad.showRewardVideoAd(activity)
                        } catch (_: Exception) {
                            gate.closed = true
                            cancelOrder("show_failed")
                            finish(RewardAdResult(false, null, "广告未能展示，请稍后重试"))
                        }
                    }
                },
            )
        }

        // A prepared order skips createOrder; a createOrder error ends the flow with the server's
        // message.
        fun loadAd() {
            if (preparedOrder != null) {
                showOrder(preparedOrder)
                return
            }
            ApiClient.createOrder(
                token,
                platform.id,
                DeviceIdProvider.getOrCreate(activity),
                rewardType,
                object : ApiClient.Callback<ApiClient.OrderResult> {
                    override fun onSuccess(order: ApiClient.OrderResult) = showOrder(order.orderNo)
                    override fun onError(message: String) = finish(RewardAdResult(false, null, message))
                },
            )
        }

        fun startSdkThenLoad() = GroMoreSdkManager.ensureStarted(
            activity,
            onReady = ::loadAd,
            onFailed = { code, message ->
                finish(RewardAdResult(false, null, "广告服务启动失败：${message ?: code}"))
            },
        )

        // Privacy consent is checked first, then the platform must match every configured field;
        // only then is the timeout armed and the SDK started.
        when {
            !PrivacyManager.hasAcceptedPrivacy(activity) -> {
                finish(RewardAdResult(false, null, "请先阅读并同意隐私政策后再观看广告"))
            }
            !(
                platform.verifyMode.equals("server", ignoreCase = true) &&
                    platform.platform.equals("gromore", ignoreCase = true) &&
                    platform.appId == "YOUR_GROMORE_APP_ID" &&
                    platform.rewardId == "YOUR_GROMORE_REWARD_ID"
            ) -> {
                finish(RewardAdResult(false, null, "该广告任务的GroMore配置不完整"))
            }
            else -> {
                // A 30 s load timeout that does nothing once the ad has been shown, because from
                // then on the close and reward callbacks decide the outcome.
                mainHandler.postDelayed({
                    if (!gate.shown && !finished.get()) {
                        cancelOrder("load_timeout")
                        finish(RewardAdResult(false, null, "广告加载超时，请稍后重试"))
                    }
                }, 30000)
                startSdkThenLoad()
                // On caller cancellation the order is released, but the ad is destroyed only if
                // the Activity is going away or the ad was already closed, so a video still on
                // screen keeps playing.
                continuation.invokeOnCancellation {
                    recovery.release(orderNo)
                    if (activity.isFinishing || activity.isDestroyed || gate.closed) {
                        runCatching { rewardAd?.mediationManager?.destroy() }
                    }
                }
            }
        }
    }

    /**
     * Returns the first key that is present and not null, with negatives clamped to zero; for
     * example {"reward_points": -5} gives 0, and a reply with none of the three keys gives null.
     */
    private fun extractPoints(data: org.json.JSONObject): Int? {
        for (key in arrayOf("points_awarded", "reward_points", "credited_points")) {
            if (data.has(key) && !data.isNull(key)) return data.optInt(key).coerceAtLeast(0)
        }
        return null
    }
}
