/*
 * Holds an ad result until the completion callback and the shown ad's close have both arrived.
 */
package com.sysalio.quizreward.ads

/**
 * 跟踪“广告完成回调”与“本次展示生命周期关闭”两个独立事件。
 */
internal class RewardCompletionGate {
    var shown = false
    var closed = false
    var result: RewardAdResult? = null

    /** 已有结果，且广告未展示或展示已关闭时，才可交出结果。 */
    fun ready(): Boolean = result != null && (!shown || closed)
}
