/*
 * Wraps the quiz server's HTTP API for screens that need wheel, classroom, leader, sign-in,
 * profile, avatar and feedback data. Each public call goes through request (form-encoded GET or
 * POST) or multipartUpload (file upload). Both run on the IO dispatcher, need a non-blank session
 * token, try each base URL in AppConfig.API_BASE_URLS in turn, and accept only JSON whose code is
 * 1. Callers then unwrap the "data" object with requireData and map it into app models. Calls that
 * change the profile send a POST and then fetch the profile again, so every QuizProfile returned
 * reflects the server's current state.
 */
package com.sysalio.quizreward.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.sysalio.idiomguide.AppConfig
import com.sysalio.idiomguide.DeviceIdProvider
import com.sysalio.idiomguide.SessionManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the application context and a SessionManager. The session supplies the token for every
 * request and the fallback identity fields for parsed profiles.
 */
class QuizApiClient(context: Context) {
    /**
     * The application context is kept instead of the caller's context, so the client does not hold
     * on to a short-lived component.
     */
    private val appContext = context.applicationContext
    private val session = SessionManager(appContext)

    suspend fun wheel(): WheelData {
        val data = requireData(request("GET", "/api/wheel/index"))
        val prizes = data.getJSONArray("prizes")
        val records = data.getJSONArray("records")
        val claimableRequestIds = data.getJSONArray("claimable_request_ids")
        // The formatter is created on each call, so it is never shared between coroutines running
        // at the same time.
        val format = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
        // Required keys are read with get* methods, and these run outside request's error
        // handling. A missing or mistyped key therefore reaches the caller as a JSONException, not
        // as a QuizApiException.
        return WheelData(
            remaining = data.getInt("available"),
            earned = data.getInt("earned_points"),
            threshold = data.getInt("step"),
            prizes = List(prizes.length()) { prizes.getInt(it) },
            records = List(records.length()) {
                val item = records.getJSONObject(it)
                // The server sends createtime in seconds, so it is multiplied by 1000 to get Date
                // milliseconds. The result is formatted in the device's default time zone.
                WheelRecord(item.getInt("points"), format.format(Date(item.getLong("createtime") * 1_000L)))
            },
            claimable = List(claimableRequestIds.length()) { claimableRequestIds.getString(it) },
            enabled = data.optBoolean("enabled", true)
        )
    }

    suspend fun wheelRecords(page: Int, limit: Int): WheelHistory {
        // For GET, request appends these values to the URL as a query string.
        val root = request("GET", "/api/wheel/records", mapOf("page" to page.toString(), "limit" to limit.toString()))
        val data = requireData(root)
        val records = data.getJSONArray("records")
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        return WheelHistory(
            records = List(records.length()) {
                val item = records.getJSONObject(it)
                WheelRecord(
                    item.getInt("points"),
                    format.format(Date(item.getLong("createtime") * 1_000L)),
                    item.optInt("turn_number").takeIf { value -> value > 0 }
                )
            },
            hasMore = data.getBoolean("has_more")
        )
    }

    /**
     * Sends the caller's request id together with a per-device id from DeviceIdProvider. Returns
     * the order number and points from the response data.
     */
    suspend fun prepareWheel(requestId: String, platformId: Int): WheelOrder {
        val data = requireData(
            request("POST", "/api/wheel/prepare", mapOf(
                "request_id" to requestId,
                "platform_id" to platformId.toString(),
                "device_id" to DeviceIdProvider.getOrCreate(appContext)
            ))
        )
        return WheelOrder(data.getString("order_no"), data.getInt("points"))
    }

    /**
     * Only the points field of the response data is read. A missing field throws a JSONException.
     */
    suspend fun drawWheel(requestId: String): Int {
        return requireData(
            request("POST", "/api/wheel/draw", mapOf("request_id" to requestId))
        )
            .getInt("points")
    }

    suspend fun classroom(): ClassroomData {
        val data = requireData(request("GET", "/api/lobby/courses"))
        val items = data.getJSONArray("items")
        return ClassroomData(
            courses = List(items.length()) {
                val item = items.getJSONObject(it)
                LobbyCourse(
                    item.getInt("id"),
                    item.getString("kind"),
                    item.getString("title"),
                    item.optString("content"),
                    item.optString("url"),
                    item.optString("cover"),
                    item.optInt("learners")
                )
            },
            groupUrl = data.optString("group_url")
        )
    }

    /**
     * Returns the learner count that the server reports after recording the study.
     */
    suspend fun recordStudy(id: Int): Int =
        requireData(request("POST", "/api/lobby/learn", mapOf("course_id" to id.toString())))
            .getInt("learners")

    suspend fun leaderInfo(): LeaderPageData {
        val data = requireData(request("GET", "/api/lobby/leader"))
        return LeaderPageData(
            application = data.optJSONObject("application")?.let {
                LeaderApplication(it.getString("status"), it.optString("note"))
            },
            policy = data.optString("policy"),
            poster = data.optString("poster"),
            directRates = data.optString("direct_rates"),
            teamRate = data.optString("team_rate")
        )
    }

    suspend fun applyForLeader(name: String, mobile: String, requestId: String): LeaderApplication {
        val data = requireData(
            request("POST", "/api/lobby/apply", mapOf(
                "name" to name,
                "mobile" to mobile,
                "request_id" to requestId
            ))
        )
        // A success response with no application object is treated as an error, so the caller
        // always gets an application or an exception.
        return data.optJSONObject("application")?.let {
            LeaderApplication(it.getString("status"), it.optString("note"))
        } ?: throw QuizApiException("未收到申请结果，请刷新查看")
    }

    suspend fun profile(): QuizProfile = parseProfile(request("GET", "/api/quiz/profile"))

    /**
     * The check-in response is checked only for code 1, and the profile is then fetched
     * separately. If the check-in succeeds but the fetch fails, the caller still gets an
     * exception.
     */
    suspend fun signIn(): QuizProfile {
        request("POST", "/api/signin/checkin")
        return profile()
    }

    suspend fun claimNewcomerReward(): QuizProfile {
        request("POST", "/api/quiz/newcomer")
        return profile()
    }

    suspend fun claimSignMilestone(days: Int): QuizProfile {
        request("POST", "/api/signin/claim", linkedMapOf("days" to days.toString()))
        return profile()
    }

    suspend fun makeup(date: String): QuizProfile {
        request("POST", "/api/signin/makeup", linkedMapOf("date" to date))
        return profile()
    }

    // 保存昵称（2-20 个字符），成功后同步更新本地会话。
    suspend fun updateNickname(nickname: String): QuizProfile {
        // The name is trimmed before the check, so surrounding spaces do not count. Length is
        // counted in UTF-16 characters.
        val cleanNickname = nickname.trim()
        if (cleanNickname.length !in 2..20) throw QuizApiException("昵称请输入2-20个字符")
        request("POST", "/api/user/profile", linkedMapOf("nickname" to cleanNickname))
        // The local session is updated only after the fresh profile arrives, so it stores the
        // values the server returned.
        return profile().also { session.updateProfile(it.nickname, it.avatar) }
    }

    // 先读取图片到内存，再通过 multipart 上传，然后保存返回的头像地址。
    suspend fun uploadAvatar(uri: Uri): QuizProfile {
        // The whole image is read into memory on the IO dispatcher. A null stream from the
        // resolver becomes a QuizApiException.
        val bytes = withContext(Dispatchers.IO) {
            appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw QuizApiException("无法读取所选图片")
        }
        if (bytes.isEmpty()) throw QuizApiException("所选图片内容为空")
        // The 10 MB limit is 10 × 1024 × 1024 = 10,485,760 bytes. It is checked after reading, so
        // larger files are still loaded first.
        if (bytes.size > 10 * 1024 * 1024) throw QuizApiException("头像图片不能超过10MB")
        // If the resolver reports no type, or a type that does not start with "image/", the upload
        // is labelled image/jpeg.
        val mime = appContext.contentResolver.getType(uri)?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
        val rawName = queryFileName(uri)
        val extension = when (mime.lowercase(Locale.ROOT)) {
            "image/png" -> ".png"; "image/webp" -> ".webp"; "image/gif" -> ".gif"; else -> ".jpg"
        }
        // A blank name becomes "avatar" plus the extension, and a name with no dot gets the
        // extension added. For example, a blank name with image/png gives "avatar.png", and
        // "photo" with image/webp gives "photo.webp".
        val safeName = rawName.ifBlank { "avatar$extension" }.let {
            if (!it.contains('.')) "$it$extension" else it
        }
        val upload = multipartUpload("/api/common/upload", safeName, mime, bytes)
        // The absolute "fullurl" is preferred, then "url". If neither is present, the empty result
        // leads to the error below.
        val avatar = requireData(upload).let { data ->
            data.optString("fullurl", data.optString("url", "")).trim()
        }
        if (avatar.isBlank()) throw QuizApiException("服务器未返回头像地址")
        // The upload only stores the file; this second call saves the returned address on the
        // user's profile.
        request("POST", "/api/user/profile", linkedMapOf("avatar" to avatar))
        return profile().also { session.updateProfile(it.nickname, it.avatar) }
    }

    suspend fun submitFeedback(content: String, contact: String) {
        val cleanContent = content.trim()
        val cleanContact = contact.trim()
        // Both texts are trimmed first. Content must be 5 to 1000 characters, and contact may be
        // empty but no longer than 100.
        if (cleanContent.length !in 5..1000) throw QuizApiException("反馈内容请输入5-1000个字符")
        if (cleanContact.length > 100) throw QuizApiException("联系方式不能超过100个字符")
        request("POST", "/api/feedback/submit", linkedMapOf("content" to cleanContent, "contact" to cleanContact))
    }

    /**
     * Returns the provider's display name with every character outside letters, digits, dot,
     * underscore and hyphen replaced by "_". For example, "my photo(1).jpg" becomes
     * "my_photo_1_.jpg". Any failure, or a missing row, gives an empty string.
     */
    private fun queryFileName(uri: Uri): String {
        return runCatching {
            appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                .orEmpty()
                .replace(Regex("[^A-Za-z0-9._-]"), "_")
        }.getOrDefault("")
    }

    // 以 multipart/form-data 上传单个文件，依次尝试各个服务器地址。
    private suspend fun multipartUpload(
        path: String,
        fileName: String,
        mime: String,
        bytes: ByteArray
    ): JSONObject = withContext(Dispatchers.IO) {
        // The token is checked before any network work, so an expired session fails at once
        // without trying any host.
        val token = session.token.orEmpty()
        if (token.isBlank()) throw QuizApiException("登录已过期，请重新登录")
        // The boundary includes the current time in milliseconds. It marks where the single file
        // part begins and ends.
        val boundary = "----QuizBoundary${System.currentTimeMillis()}"
        // head holds the part's headers, followed by a blank line. The raw file bytes go between
        // head and tail, and tail closes the multipart body.
        val head = ("--$boundary\r\n" +
            "Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n" +
            "Content-Type: $mime\r\n\r\n").toByteArray(StandardCharsets.UTF_8)
        val tail = "\r\n--$boundary--\r\n".toByteArray(StandardCharsets.UTF_8)
        var lastError = "网络连接失败"
        // Hosts are tried in order. A QuizApiException, meaning the server answered with an empty
        // body or a non-1 code, is rethrown at once. Network and parse errors record a message and
        // move on to the next host.
        for (baseUrl in AppConfig.API_BASE_URLS) {
            try {
                val connection = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 8_000
                    readTimeout = 12_000
                    doOutput = true
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("token", token)
                    setRequestProperty("User-Agent", "FuyunQuiz-Android/1.6-production")
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                }
                // The fixed length is the exact total of the three writes below, so the body is
                // streamed without buffering. The total must match what is written.
                connection.setFixedLengthStreamingMode(head.size + bytes.size + tail.size)
                connection.outputStream.use {
                    it.write(head)
                    it.write(bytes)
                    it.write(tail)
                }
                // Status codes 200 to 399 use inputStream and others use errorStream. errorStream
                // can be null, which leads to an empty body and the "empty content" error.
                val stream = if (connection.responseCode in 200..399) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                val body = stream?.use { input ->
                    BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).readText()
                }.orEmpty()
                connection.disconnect()
                if (body.isBlank()) throw QuizApiException("服务器返回空内容")
                // A body that is not JSON makes this constructor throw a JSONException. The
                // generic catch below handles it, so the next host is tried.
                val root = JSONObject(body)
                // A missing code field defaults to 0, so only an explicit code of 1 counts as
                // success.
                if (root.optInt("code", 0) != 1) {
                    throw QuizApiException(root.optString("msg", "服务器请求失败"))
                }
                return@withContext root
            } catch (exception: QuizApiException) {
                throw exception
            } catch (exception: UnknownHostException) {
                lastError = "暂时无法连接服务器，请检查网络或稍后重试"
            } catch (exception: SocketTimeoutException) {
                lastError = "服务器响应较慢，请稍后重试"
            } catch (exception: Exception) {
                // If the exception has no message, the previous message is kept.
                lastError = exception.message ?: lastError
            }
        }
        throw QuizApiException(lastError)
    }

    private suspend fun request(
        method: String,
        path: String,
        params: Map<String, String> = emptyMap()
    ): JSONObject = withContext(Dispatchers.IO) {
        val token = session.token.orEmpty()
        if (token.isBlank()) throw QuizApiException("登录已过期，请重新登录")
        // Keys and values are form-encoded as UTF-8, so for example a value of "a b" is sent as
        // "a+b". Parameters keep the map's iteration order.
        val encodedParams = params.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        var lastError = "网络连接失败"
        for (baseUrl in AppConfig.API_BASE_URLS) {
            try {
                // Only GET puts parameters in the URL. POST sends them in the body, and any other
                // method sends none.
                val url = if (method == "GET" && encodedParams.isNotEmpty()) {
                    "$baseUrl$path?$encodedParams"
                } else {
                    "$baseUrl$path"
                }
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = 8_000
                    readTimeout = 12_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("token", token)
                    setRequestProperty("User-Agent", "FuyunQuiz-Android/1.6-production")
                }
                // A POST always writes a body, even when there are no parameters; it is then a
                // zero-length payload.
                if (method == "POST") {
                    val payload = encodedParams.toByteArray(StandardCharsets.UTF_8)
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    connection.setFixedLengthStreamingMode(payload.size)
                    connection.outputStream.use { it.write(payload) }
                }
                val stream = if (connection.responseCode in 200..399) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                val body = stream?.use { input ->
                    BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).readText()
                }.orEmpty()
                // The connection is closed after the body is fully read and before it is checked,
                // so every attempt releases its connection.
                connection.disconnect()
                if (body.isBlank()) throw QuizApiException("服务器返回空内容")
                val root = JSONObject(body)
                if (root.optInt("code", 0) != 1) {
                    throw QuizApiException(root.optString("msg", "服务器请求失败"))
                }
                return@withContext root
            } catch (exception: QuizApiException) {
                throw exception
            } catch (exception: UnknownHostException) {
                lastError = "暂时无法连接服务器，请检查网络或稍后重试"
            } catch (exception: SocketTimeoutException) {
                lastError = "服务器响应较慢，请稍后重试"
            } catch (exception: Exception) {
                lastError = exception.message ?: lastError
            }
        }
        throw QuizApiException(lastError)
    }

    private fun parseProfile(root: JSONObject): QuizProfile {
        return parseProfileData(requireData(root))
    }

    private fun parseProfileData(data: JSONObject): QuizProfile {
        // Missing nested objects and arrays are replaced with empty ones, so every lookup below
        // falls back to its default instead of failing.
        val promotion = data.optJSONObject("promotion") ?: JSONObject()
        val milestones = data.optJSONArray("sign_milestones") ?: JSONArray()
        val milestoneList = buildList {
            for (index in 0 until milestones.length()) {
                // Entries that are not JSON objects are skipped rather than failing the whole
                // profile.
                val item = milestones.optJSONObject(index) ?: continue
                add(SignMilestone(
                    item.optInt("days", 0),
                    item.optInt("reward_cards", 0),
                    item.optString("reward_label", ""),
                    item.optBoolean("prize", false),
                    item.optBoolean("claimed", false),
                    item.optBoolean("claimable", false)
                ))
            }
        }
        val missed = data.optJSONArray("missed_dates") ?: JSONArray()
        val messages = data.optJSONArray("red_packet_messages") ?: JSONArray()
        // Both a server announcement and the built-in default pass through packetText.
        val announcement = packetText(data, data.optString("announcement", "系统公告：红包群仅保留一个聚合红包，完整观看并通过服务器验证后发放积分。"))
        val newcomer = data.optJSONObject("newcomer_reward") ?: JSONObject()
        return QuizProfile(
            userId = data.optString("user_id", session.userId),
            nickname = data.optString("nickname", session.nickname),
            avatar = data.optString("avatar", session.avatar),
            balance = data.optDouble("balance", 0.0),
            cashPoints = if (data.has("balance")) (data.optDouble("balance", 0.0) * 100).roundToInt() else data.optInt("cash_points", 0),
            signDays = data.optInt("sign_days", 0),
            signedToday = data.optBoolean("signed_today", false),
            makeupCards = data.optInt("makeup_cards", 0),
            makeupUsed = data.optInt("makeup_used", 0),
            makeupLimit = data.optInt("makeup_limit", 1),
            missedDates = List(missed.length()) { missed.optString(it) },
            signMilestones = milestoneList,
            todayCardAds = data.optInt("today_card_ads", 0),
            dailyAdLimit = data.optInt("daily_ad_limit", 0),
            inviteCode = promotion.optString("invite_code", ""),
            shareUrl = promotion.optString("share_url", ""),
            totalInvited = promotion.optInt("total_invited", 0),
            effectiveInvited = promotion.optInt("effective_invited", 0),
            registrationTime = data.optString("registration_time", ""),
            announcement = announcement,
            redPacketMessages = buildList {
                for (index in 0 until messages.length()) {
                    val item = messages.optJSONObject(index) ?: continue
                    // Each message is trimmed and passed through packetText. Messages that end up
                    // empty are dropped, and a missing nickname shows the default announcer label.
                    val chatText = packetText(data, item.optString("content", "").trim())
                    if (chatText.isNotEmpty()) {
                        add(RedPacketMessage(
                            item.optString("nickname", "系统公告"),
                            chatText,
                            item.optString("avatar", "")
                        ))
                    }
                }
            },
            newcomerReward = NewcomerReward(
                eligible = newcomer.optBoolean("eligible", false),
                claimed = newcomer.optBoolean("claimed", false),
                points = (newcomer.optDouble("amount", 0.29) * 100).roundToInt(),
                amount = newcomer.optDouble("amount", 0.29)
            ),
            wheelUrl = data.optString("wheel_url").trim(),
            groupUrl = data.optString("group_url").trim()
        )
    }

    private fun packetText(data: JSONObject, text: String): String {
        // When cash_points_per_yuan is exactly 100, the text is returned unchanged. Any other
        // value, including the default of 1000 used when the field is absent, rewrites the three
        // fixed phrases below.
        if (data.optInt("cash_points_per_yuan", 1000) == 100) {
            return text
        }
        return text
            .replace("低于10积分", "低于1积分")
            .replace("低于10个积分", "低于1个积分")
            .replace("1000积分=1元", "100积分=1元")
    }

    /**
     * Every parser depends on this step. A success response without a "data" object becomes a
     * QuizApiException rather than a JSONException.
     */
    private fun requireData(root: JSONObject): JSONObject {
        return root.optJSONObject("data") ?: throw QuizApiException("服务器未返回数据")
    }
}
