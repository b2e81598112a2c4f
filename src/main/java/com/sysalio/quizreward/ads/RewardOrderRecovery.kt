/*
 * Keeps a per-user, on-device list of reward order tokens so that unfinished orders can be checked
 * and credited later. created, confirmed and remove rewrite the JSON list in shared preferences
 * under the shared companion lock. A process-wide in-progress set keeps recover away from an order
 * until release is called. recover asks the backend for each order's status and drops the order
 * once it is settled.
 */
package com.sysalio.quizreward.ads

import android.content.Context
import com.sysalio.idiomguide.ApiClient
import com.sysalio.idiomguide.SessionManager
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume

/** 金币奖励订单凭证的本地恢复记录，按用户隔离保存在本机。 */
internal class RewardOrderRecovery(context: Context) {
    companion object {
        private val lock = Any()
        private val active = mutableSetOf<String>()
    }

    data class Pending(val order: String, val confirmed: Boolean, val createdAt: Long)

    private val app = context.applicationContext
    private val userId = SessionManager(app).userId
    /**
     * The file name includes the user id captured at construction, so each account keeps its own
     * list.
     */
    private val prefs = app.getSharedPreferences("reward_pending_$userId", Context.MODE_PRIVATE)

    // 凭证集合的读写需串行，避免后提交覆盖先提交。
    @Synchronized
    private fun read(): List<Pending> = runCatching {
        // Drops rows with a malformed order, with an age outside 0 to 86,400,000 ms, or beyond the
        // first 20; any parse failure yields an empty list.
        val rows = JSONArray(prefs.getString("orders", "[]"))
        (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }
            .map { Pending(it.getString("order"), it.optBoolean("confirmed"), it.optLong("created")) }
            .filter { it.order.matches(Regex("[0-9A-Za-z]{10,50}")) &&
                System.currentTimeMillis() - it.createdAt in 0..86_400_000 }
            .take(20)
    }.getOrDefault(emptyList())

    @Synchronized
    private fun save(rows: List<Pending>) {
        val data = JSONArray()
        rows.take(20).forEach {
            data.put(JSONObject().put("order", it.order).put("confirmed", it.confirmed).put("created", it.createdAt))
        }
        // commit writes synchronously, so the list is on disk when the call returns.
        prefs.edit().putString("orders", data.toString()).commit()
    }

    /** 登记新凭证并标记为进行中，凭证随账户隔离落盘。 */
    fun created(order: String) {
        synchronized(lock) {
            active.add("$userId:$order")
            // The new entry goes first, so the 20-row cap in save drops the oldest rows.
            save(listOf(Pending(order, false, System.currentTimeMillis())) +
                read().filterNot { it.order == order })
        }
    }

    /** 把凭证标记为已确认。 */
    fun confirmed(order: String) {
        synchronized(lock) { save(read().map { if (it.order == order) it.copy(confirmed = true) else it }) }
    }

    fun remove(order: String) {
        synchronized(lock) { save(read().filterNot { it.order == order }) }
    }

    /** 解除进行中标记，使恢复任务可以处理该凭证。 */
    fun release(order: String) {
        synchronized(lock) { active.remove("$userId:$order") }
    }

    suspend fun recover(): Int {
        val session = SessionManager(app)
        // Does nothing if the session is gone or belongs to a user other than the one this
        // instance was built for.
        if (!session.hasSession() || session.userId != userId) return 0
        val token = session.token
        // 每次最多处理 3 条未在进行中的凭证，已确认的优先。
        val pending = synchronized(lock) {
            read().filter { "$userId:${it.order}" !in active }.sortedByDescending { it.confirmed }.take(3)
        }
        var credited = 0
        for (item in pending) {
            // Stops if the login token changes during the run and returns the count so far.
            if (SessionManager(app).token != token) return credited
            // A failed status request also ends the run.
            val state = request { ApiClient.getRewardOrderStatus(token, item.order, it) } ?: return credited
            when (state.optInt("status", 0)) {
                2 -> { remove(item.order); credited++ }
                // 状态 3：不再重试，清除本地凭证。
                3 -> remove(item.order)
                else -> if (RewardRecoveryPolicy.canResubmit(
                        item.confirmed, item.createdAt, System.currentTimeMillis())) {
                    val response = request { ApiClient.completeRewardOrder(token, item.order, "", it) }
                    // Counts as credited if the response reports credited or status 2; otherwise
                    // the order stays for a later run.
                    if (response?.optBoolean("credited") == true || response?.optInt("status") == 2) {
                        remove(item.order)
                        credited++
                    }
                }
            }
        }
        return credited
    }

    private suspend fun request(call: (ApiClient.Callback<JSONObject>) -> Unit): JSONObject? =
        suspendCancellableCoroutine { cont ->
            call(object : ApiClient.Callback<JSONObject> {
                override fun onSuccess(data: JSONObject) {
                    // The isActive guard avoids resuming a cancelled or already resumed
                    // continuation.
                    if (cont.isActive) cont.resume(data)
                }
                override fun onError(message: String) {
                    if (cont.isActive) cont.resume(null)
                }
            })
        }
}
