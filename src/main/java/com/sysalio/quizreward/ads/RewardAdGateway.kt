/*
 * Shows rewarded ads per ad platform, returning a RewardAdResult from a suspending call.
 */
package com.sysalio.quizreward.ads

import com.sysalio.idiomguide.ApiClient

interface RewardAdGateway {
    suspend fun showRewarded(
        platform: ApiClient.PlatformConfig,
        rewardType: String,
        sessionId: String
    ): RewardAdResult

    /**
     * Defaults to an uncompleted result, so only platforms that support the wheel override it.
     */
    suspend fun showPreparedWheelAd(
        platform: ApiClient.PlatformConfig,
        orderNo: String
    ): RewardAdResult =
        RewardAdResult(
            completed = false,
            message = "该广告平台不支持转盘活动"
        )
}
