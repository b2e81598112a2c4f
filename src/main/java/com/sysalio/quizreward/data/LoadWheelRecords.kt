package com.sysalio.quizreward.data

import java.util.concurrent.CancellationException

private suspend fun QuizAppState.loadWheelRecords(reset: Boolean) {
    try {
        val page = if (reset) 1 else wheelRecordsPage + 1
        val result = api.wheelRecords(page)
        wheelRecords = if (reset) result.records else wheelRecords + result.records
        wheelRecordsHasMore = result.hasMore
        // Advanced only on success; failures retry this page.
        wheelRecordsPage = page
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        wheelRecordsError = "抽奖记录暂时无法读取，请稍后重试"
    } finally {
        wheelRecordsBusy = false
    }
}
