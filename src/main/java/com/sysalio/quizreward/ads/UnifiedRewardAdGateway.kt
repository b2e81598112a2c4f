/*
 * Routes reward ad requests to one of two platform gateways. Wheel ads always go to the GroMore
 * gateway. Rewarded ads are routed by the lowercased platform name. An unknown name returns a
 * result whose first value is false, with a message saying the platform is not supported.
 */
package com.sysalio.quizreward.ads

import android.app.Activity

import com.sysalio.idiomguide.ApiClient

class UnifiedRewardAdGateway(activity: Activity) : RewardAdGateway {
    private val gdt = GdtRewardAdGateway(activity)
    private val groMore = GroMoreRewardAdGateway(activity)

    override suspend fun showPreparedWheelAd(
        platform: ApiClient.PlatformConfig,
        orderNo: String,
    ): RewardAdResult = groMore.showPreparedWheelAd(platform, orderNo)

    override suspend fun showRewarded(
        platform: ApiClient.PlatformConfig,
        rewardType: String,
        sessionId: String,
    ): RewardAdResult =
        when (platform.platform.lowercase()) {
            "gdt", "qq", "youlianghui" -> gdt.showRewarded(platform, rewardType, sessionId)
            "gromore" -> groMore.showRewarded(platform, rewardType, sessionId)
            else -> RewardAdResult(false, null, "暂不支持该广告平台")
        }
}
