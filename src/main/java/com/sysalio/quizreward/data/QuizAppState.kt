/*
 * A view model that keeps the Compose state of a quiz reward app. That state covers the profile,
 * daily sign-in, the newcomer reward, a lottery wheel and its records, rewarded-ad tasks, profile
 * edits and feedback. Most actions follow one pattern: set a busy flag, launch in viewModelScope,
 * call QuizApiClient, replace the profile or other state, post statusMessage, and clear the flag
 * in finally. refresh() is the central reload, run from init, on return to the foreground, and
 * after wheel actions. Ad flows share adLoading, which blocks a second ad flow and makes refresh
 * skip reward-order recovery while an ad is in progress.
 */
package com.sysalio.quizreward.data

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.sysalio.idiomguide.ApiClient
import com.sysalio.idiomguide.SessionManager
import com.sysalio.idiomguide.UserMessage
import com.sysalio.quizreward.ads.RewardAdGateway
import com.sysalio.quizreward.ads.RewardOrderRecovery
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The ad gateway is passed in, while the API client and the session are built from the application
 * context.
 */
class QuizAppState(
    application: Application,
    private val adGateway: RewardAdGateway
) : AndroidViewModel(application) {
    private val api = QuizApiClient(application)
    var profile by mutableStateOf(QuizProfile())
        private set
    var loading by mutableStateOf(true)
        private set
    var adLoading by mutableStateOf(false)
        private set
    /**
     * Holds the task code of the ad task now running, so one task button can show progress;
     * spinWheel sets adLoading but leaves this null.
     */
    var adLoadingTaskCode by mutableStateOf<String?>(null)
        private set
    var adTasks by mutableStateOf<List<ApiClient.PlatformConfig>>(emptyList())
        private set
    var signLoading by mutableStateOf(false)
        private set
    var profileUpdating by mutableStateOf(false)
        private set
    var feedbackSubmitting by mutableStateOf(false)
        private set
    var statusMessage by mutableStateOf<String?>(null)
        private set
    var redPacketReceipt by mutableStateOf<RedPacketReceipt?>(null)
        private set
    var newcomerDialogVisible by mutableStateOf(false)
        private set
    var newcomerClaiming by mutableStateOf(false)
        private set
    var wheel by mutableStateOf<WheelData?>(null)
        private set
    var wheelBusy by mutableStateOf(false)
        private set
    var wheelError by mutableStateOf<String?>(null)
        private set
    /**
     * Points from the last wheel draw; while non-null, spinWheel refuses to start until
     * dismissWheelWin clears it.
     */
    var wheelWin by mutableStateOf<Int?>(null)
        private set
    var wheelRecords by mutableStateOf<List<WheelRecord>>(emptyList())
        private set
    var wheelRecordsBusy by mutableStateOf(false)
        private set
    var wheelRecordsError by mutableStateOf<String?>(null)
        private set
    var wheelRecordsHasMore by mutableStateOf(false)
        private set

    /**
     * Keeps the newcomer dialog to at most one automatic opening per view model instance, even
     * across many refreshes.
     */
    private var newcomerPromptHandled = false
    /**
     * Zero means no page has loaded yet, because server pages start at 1.
     */
    private var wheelRecordsPage = 0

    val ledger: SnapshotStateList<QuizLedgerEntry> = mutableStateListOf()
    /**
     * A plain field rather than Compose state; it only stops refresh calls from overlapping.
     */
    private var refreshing = false

    /**
     * Starts the first load at once, which is why loading begins as true.
     */
    init { refresh() }

    fun loadWheelRecords(reset: Boolean = false) {
        // A reset load runs whenever no load is busy. Otherwise, once page 2 has come back with
        // hasMore false, further calls return here without a request.
        if (wheelRecordsBusy || !reset && wheelRecordsPage > 0 && !wheelRecordsHasMore) return
        wheelRecordsBusy = true
        wheelRecordsError = null
        viewModelScope.launch {
            try {
                val nextPage = if (reset) 1 else wheelRecordsPage + 1
                val response = api.wheelRecords(nextPage, limit = 20)
                // A reset replaces the list and a next-page load appends to it, so records keep
                // server order.
                wheelRecords = if (reset) response.records else (wheelRecords + response.records)
                wheelRecordsPage = nextPage
                wheelRecordsHasMore = response.hasMore
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                wheelRecordsError = UserMessage.friendly(error.message ?: "转盘记录加载失败")
            } finally {
                wheelRecordsBusy = false
            }
        }
    }

    fun dismissWheelWin() { wheelWin = null }

    fun refreshWheel() {
        if (wheelBusy) return
        wheelBusy = true
        viewModelScope.launch {
            try {
                wheelError = null
                val summary = api.wheel()
                wheel = summary
                if (summary.claimable.isNotEmpty()) {
                    // Each claimable request is drawn in turn, so wheelWin ends up holding the
                    // last draw's points. After that the profile and wheel summary are reloaded to
                    // show the new balances.
                    summary.claimable.forEach { requestId -> wheelWin = api.drawWheel(requestId) }
                    refresh()
                    wheel = api.wheel()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // With wheel null, spinWheel returns early until a later refresh succeeds.
                wheel = null
                wheelError = "转盘活动暂时无法连接，请稍后重试"
            } finally {
                wheelBusy = false
            }
        }
    }

    fun spinWheel() {
        // No spin while another wheel or ad action runs, or while a win is still shown.
        if (wheelBusy || adLoading || wheelWin != null) return
        val current = wheel ?: return
        if (!current.enabled || current.remaining <= 0) return
        wheelBusy = true
        adLoading = true
        wheelError = null
        viewModelScope.launch {
            try {
                // Only the first platform in the list is used for the wheel ad.
                val platform = loadRewardPlatforms().firstOrNull()
                    ?: throw QuizApiException("激励广告暂未开放")
                if (platform.riskBlocked || platform.remainingToday <= 0) {
                    throw QuizApiException(platform.riskMessage.ifBlank { "今日广告暂不可用" })
                }
                // A fresh request number per spin. If the prepared order already carries points,
                // the win is shown with no ad. Otherwise the draw runs only when the ad completed
                // and its event id matches the order number.
                val requestNo = UUID.randomUUID().toString()
                val order = api.prepareWheel(requestNo, platform.id)
                if (order.points > 0) {
                    wheelWin = order.points
                } else {
                    val ad = adGateway.showPreparedWheelAd(platform, order.orderNo)
                    if (ad.completed && ad.eventId == order.orderNo) wheelWin = api.drawWheel(requestNo)
                    else throw QuizApiException(ad.message ?: "视频奖励尚未核验，可稍后刷新")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                wheelError = UserMessage.friendly(error.message ?: "抽奖状态待确认，请刷新查看")
            } finally {
                // adLoading is cleared before the final refresh so that refresh runs order
                // recovery. A failed wheel reload leaves wheel null, which blocks spinning.
                adLoading = false
                try {
                    wheel = api.wheel()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    wheel = null
                }
                wheelBusy = false
                refresh()
            }
        }
    }

    /**
     * Set on pause or stop; read and reset by onForegrounded.
     */
    private var backgrounded = false

    /** Called on pause and on stop alike; the next return to the foreground refreshes. */
    fun onBackgrounded() {
        backgrounded = true
    }

    fun onForegrounded() {
        // Refreshes only after a real background period, not on every foreground callback.
        if (!backgrounded) return
        backgrounded = false
        refresh()
    }

    /**
     * By default (silent) failures are swallowed; only refresh(false) shows an error message.
     */
    fun refresh(silent: Boolean = true) {
        if (refreshing) return
        refreshing = true

        viewModelScope.launch {
            loading = true
            try {
                // Recovery of earlier ad reward orders is skipped while an ad flow holds
                // adLoading. A positive recovered count only posts a notice, because the profile
                // is reloaded next anyway.
                if (!adLoading) {
                    val recoveredRewards =
                        RewardOrderRecovery(getApplication()).recover()
                    if (recoveredRewards > 0) {
                        statusMessage = "已核对上次广告奖励，账户正在刷新"
                    }
                }
                profile = api.profile()
                // Opens the dialog when the reward is eligible and not yet claimed, and only if it
                // has not been handled before.
                if (!newcomerPromptHandled &&
                    profile.newcomerReward.eligible &&
                    !profile.newcomerReward.claimed
                ) {
                    newcomerPromptHandled = true
                    newcomerDialogVisible = true
                }
                // Loaded after the profile, so a failed profile call leaves the previous task list
                // in place.
                adTasks = loadRewardPlatforms()
            } catch (error: Exception) {
                if (!silent) statusMessage = UserMessage.friendly(error.message ?: "数据加载失败")
            } finally {
                loading = false
                refreshing = false
            }
        }
    }

    fun watchCashRewardAd(taskCode: String) {
        watchTaskAd(taskCode, "cash", "广告完成，积分已记入账户")
    }

    fun dismissNewcomerReward() {
        // Marking it handled stops later refreshes from opening the dialog again.
        newcomerPromptHandled = true
        newcomerDialogVisible = false
    }

    fun claimNewcomerReward() {
        // The claimed check uses the profile from the last load, so a stale profile still lets the
        // server decide.
        if (newcomerClaiming || profile.newcomerReward.claimed) return
        newcomerClaiming = true
        viewModelScope.launch {
            try {
                profile = api.claimNewcomerReward()
                newcomerDialogVisible = false
                statusMessage =
                    "新人红包领取成功，${profile.newcomerReward.points}积分已到账"
            } catch (error: Exception) {
                statusMessage = UserMessage.friendly(error.message ?: "新人红包领取失败")
            } finally {
                newcomerClaiming = false
            }
        }
    }

    fun signIn() {
        if (signLoading || profile.signedToday) return
        signLoading = true
        viewModelScope.launch {
            try {
                profile = api.signIn()
                statusMessage = "签到成功"
            } catch (error: Exception) {
                statusMessage = UserMessage.friendly(error.message ?: "签到失败")
            } finally {
                signLoading = false
            }
        }
    }

    /**
     * Unlike signIn, this has no busy flag, so each call sends its own request.
     */
    fun claimSignMilestone(days: Int) {
        viewModelScope.launch {
            try {
                profile = api.claimSignMilestone(days)
                statusMessage = "签到奖励领取成功"
            } catch (error: Exception) {
                statusMessage = UserMessage.friendly(error.message ?: "签到奖励领取失败")
            }
        }
    }

    /**
     * The makeup-card ad always uses task_1, the same code that taskLabel names specially.
     */
    fun watchMakeupAd() {
        watchTaskAd(
            taskCode = "task_1",
            rewardType = "makeup",
            successMessage = "已获得1张补签卡，本月可选择1个漏签日期补签"
        )
    }

    private fun watchTaskAd(
        taskCode: String,
        rewardType: String,
        successMessage: String
    ) {
        // Checks run in order: task exists, not risk-blocked, count left today. Each failure posts
        // a message and starts no ad.
        if (adLoading) return
        val platform = adTasks.firstOrNull { it.taskCode == taskCode }
        if (platform == null) {
            statusMessage = "${taskLabel(taskCode)}暂未启用，请管理员检查后台配置"
            return
        }
        if (platform.riskBlocked) {
            statusMessage =
                platform.riskMessage.ifBlank {
                    "当前广告任务暂不可参与，请稍后再试；已到账奖励不受影响"
                }
            return
        }
        if (platform.remainingToday <= 0) {
            statusMessage = "${taskLabel(taskCode)}今日次数已用完"
            return
        }
        adLoading = true
        adLoadingTaskCode = taskCode
        redPacketReceipt = null
        // The balance from before the ad is kept so the gain can be worked out later if the ad
        // result carries no points.
        val cashPointsBefore = profile.cashPoints
        viewModelScope.launch {
            try {
                val ad = adGateway.showRewarded(
                    platform = platform,
                    rewardType = rewardType,
                    sessionId = UUID.randomUUID().toString()
                )
                // Stays null if the profile reload fails, and the receipt reports that through
                // accountRefreshed.
                var refreshedProfile: QuizProfile? = null
                try {
                    profile =
                        api.profile().also { refreshedProfile = it }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Without a refreshed profile the receipt is marked as not account-refreshed.
                }
                try {
                    adTasks = loadRewardPlatforms()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // The previous task list stays when reloading it fails.
                }
                if (ad.completed) {
                    statusMessage = null
                    // For cash ads, positive reported points win; otherwise the profile gain is
                    // used. For example, 1200 before and 1350 after shows 150, while no gain gives
                    // null. Other reward types show the reported value as it is.
                    val displayedPoints = if (rewardType == "cash") {
                        ad.pointsAwarded?.takeIf { it > 0 }
                            ?: refreshedProfile
                                ?.cashPoints
                                ?.minus(cashPointsBefore)
                                ?.takeIf { it > 0 }
                    } else ad.pointsAwarded
                    redPacketReceipt = RedPacketReceipt(
                        rewardType = rewardType,
                        orderNo = ad.eventId,
                        accountRefreshed = refreshedProfile != null,
                        pointsAwarded = displayedPoints
                    )
                } else statusMessage =
                    ad.message ?: "需要完整观看广告，奖励确认后才会到账"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                statusMessage =
                    UserMessage.friendly(error.message ?: "广告完成状态同步失败，请稍后刷新")
            } finally {
                adLoading = false
                adLoadingTaskCode = null
            }
        }
    }

    /**
     * Gives the user-facing name of a task for the messages above.
     */
    private fun taskLabel(taskCode: String) =
        if (taskCode == "task_1") "聚合红包" else "广告任务"

    /**
     * Turns the callback-based platform request into a suspend call. The session token is read
     * fresh on each call, and the continuation is handed to RewardPlatformsCallback, which ends
     * the suspension.
     */
    private suspend fun loadRewardPlatforms():
        List<ApiClient.PlatformConfig> =
        suspendCancellableCoroutine { continuation ->
            ApiClient.getRewardPlatforms(
                SessionManager(getApplication()).token,
                RewardPlatformsCallback(continuation)
            )
        }

    fun makeup(date: String) {
        viewModelScope.launch {
            try {
                profile = api.makeup(date)
                statusMessage = "补签成功"
            } catch (error: Exception) {
                statusMessage = UserMessage.friendly(error.message ?: "补签失败")
            }
        }
    }

    fun clearStatus() { statusMessage = null }
    fun dismissRedPacketReceipt() { redPacketReceipt = null }

    /**
     * Balance with two decimals, for example 3.5 becomes "3.50". Points use digit grouping, for
     * example 1234567 becomes "1,234,567".
     */
    fun money(): String = String.format(Locale.CHINA, "%.2f", profile.balance)
    fun points(): String = String.format(Locale.CHINA, "%,d", profile.cashPoints)

    fun updateNickname(nickname: String) {
        if (profileUpdating) return
        profileUpdating = true
        viewModelScope.launch {
            try {
                profile = api.updateNickname(nickname)
                statusMessage = "昵称修改成功"
            } catch (error: Exception) {
                statusMessage = UserMessage.friendly(error.message ?: "昵称修改失败")
            } finally {
                profileUpdating = false
            }
        }
    }

    fun uploadAvatar(uri: Uri) {
        if (profileUpdating) return
        profileUpdating = true
        viewModelScope.launch {
            try {
                profile = api.uploadAvatar(uri)
                statusMessage = "头像更新成功"
            } catch (error: Exception) {
                statusMessage = UserMessage.friendly(error.message ?: "头像上传失败")
            } finally {
                profileUpdating = false
            }
        }
    }

    /**
     * onSuccess runs only after the server accepts the feedback, inside the coroutine and after
     * the status message is set.
     */
    fun submitFeedback(
        content: String,
        contact: String,
        onSuccess: () -> Unit
    ) {
        if (feedbackSubmitting) return
        feedbackSubmitting = true
        viewModelScope.launch {
            try {
                api.submitFeedback(content, contact)
                statusMessage = "反馈提交成功，感谢您的建议"
                onSuccess()
            } catch (error: Exception) {
                statusMessage = UserMessage.friendly(error.message ?: "反馈提交失败")
            } finally {
                feedbackSubmitting = false
            }
        }
    }
}
