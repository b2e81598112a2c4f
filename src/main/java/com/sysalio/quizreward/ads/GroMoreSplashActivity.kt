/*
 * Shows a startup splash with a progress bar, then opens either the main screen or the login
 * screen. onCreate builds the views and tries to show an image cached in internal storage. It then
 * schedules the exit using a duration kept in preferences, and also posts a 2.2 s hard timeout.
 * Once privacy has been accepted, it fetches a remote config and may download a new image on a
 * worker thread. That thread rewrites the cache file and preferences, and can swap the image in on
 * the UI thread and reschedule. Whichever runnable fires first opens the next screen, and the
 * completed flag turns every later call into a no-op.
 */
package com.sysalio.quizreward.ads

import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.ComponentActivity

import com.sysalio.idiomguide.ApiClient
import com.sysalio.idiomguide.LoginActivity
import com.sysalio.idiomguide.PrivacyManager
import com.sysalio.idiomguide.SessionManager
import com.sysalio.quizreward.MainActivity
import com.sysalio.quizreward.R

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class GroMoreSplashActivity : ComponentActivity() {

    /**
     * Every delayed runnable is posted and removed through this main-looper handler, so onDestroy
     * and openNextScreen can cancel them all in one place.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * This flag is flipped once by openNextScreen. It is also read from the download's UI callback
     * and from scheduleOpen, to stop either from restarting the timer after exit.
     */
    private val completed = AtomicBoolean(false)
    /**
     * The preferences hold "duration_ms" and "version". "version" is the config's updatedAt value
     * for the image now in the cache file.
     */
    private val prefs by lazy {
        getSharedPreferences("startup_splash_cache", MODE_PRIVATE)
    }
    /**
     * Each successful download overwrites this file in place.
     */
    private val cacheFile by lazy {
        File(filesDir, "startup_splash_cache.img")
    }

    private lateinit var splashImage: ImageView
    private lateinit var fallbackBrand: LinearLayout
    private lateinit var progress: ProgressBar
    private lateinit var progressText: TextView
    private var progressAnimator: ValueAnimator? = null
    /**
     * This is the elapsedRealtime at creation. The download callback uses it to decide whether it
     * is still early enough to swap the image.
     */
    private var launchAt = 0L

    /**
     * Two separate runnables let scheduleOpen replace the planned exit without also removing the
     * hard timeout.
     */
    private val hardTimeout = Runnable { openNextScreen() }
    private val scheduledOpen = Runnable { openNextScreen() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launcher intent reaching an instance that is not the task root means the task already
        // has screens. Finishing here brings that task back instead of replaying the splash.
        if (!isTaskRoot && intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            finish()
            return
        }
        launchAt = SystemClock.elapsedRealtime()
        buildContentView()

        val hasCachedImage = showCachedImage()
        // The stored duration is clamped to 800..1800 ms, and defaults to 1200 when unset.
        val cachedDuration = prefs.getLong("duration_ms", 1200L).coerceIn(800L, 1800L)
        // With no cached image, it waits the full 1800 ms, which leaves room for a first download
        // to arrive and be shown.
        scheduleOpen(if (hasCachedImage) cachedDuration else 1800L)
        // 即使远程配置/图片下载卡住，也保证短时间内进入登录页，避免黑屏等待。
        // 开屏图需要在新版本首次显示的超短窗口内完成下载；正常路径会在 1.8s 内进入登录页。
        handler.postDelayed(hardTimeout, 2_200L)

        // Without privacy acceptance, no network call is made and only the timers run.
        if (!PrivacyManager.hasAcceptedPrivacy(this)) return
        refreshRemoteSplash()
    }

    private fun buildContentView() {
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(255, 249, 232))
        }

        splashImage = ImageView(this).apply {
            setImageResource(R.drawable.login_reference_decor)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.rgb(255, 249, 232))
        }
        root.addView(splashImage, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER,
        ))

        fallbackBrand = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(ImageView(this@GroMoreSplashActivity).apply {
                setImageResource(R.drawable.fujuli_brand_logo)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(dp(86), dp(86)).apply { bottomMargin = dp(14) })
            addView(TextView(this@GroMoreSplashActivity).apply {
                setText(R.string.app_name)
                setTextColor(Color.rgb(164, 95, 36))
                textSize = 34f
                gravity = Gravity.CENTER
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
            addView(TextView(this@GroMoreSplashActivity).apply {
                text = "红包福利 · 每日签到"
                setTextColor(Color.rgb(166, 111, 59))
                textSize = 16f
                gravity = Gravity.CENTER
                setPadding(0, dp(10), 0, 0)
            })
        }
        root.addView(fallbackBrand, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        ).apply {
            leftMargin = dp(24)
            rightMargin = dp(24)
        })

        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
            progressTintList = ColorStateList.valueOf(Color.rgb(214, 163, 65))
            backgroundTintList = ColorStateList.valueOf(Color.rgb(246, 232, 200))
        }
        root.addView(progress, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp(4),
            Gravity.BOTTOM,
        ).apply {
            leftMargin = dp(32)
            rightMargin = dp(32)
            bottomMargin = dp(44)
        })

        progressText = TextView(this).apply {
            text = "正在进入…"
            setTextColor(Color.rgb(139, 105, 54))
            textSize = 12f
            gravity = Gravity.CENTER
        }
        root.addView(progressText, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp(24),
            Gravity.BOTTOM,
        ).apply { bottomMargin = dp(12) })

        setContentView(root)
    }

    /**
     * Returns true only when a bitmap was decoded and shown, and then hides the brand overlay. Any
     * exception returns false and keeps the default drawable.
     */
    private fun showCachedImage(): Boolean {
        return try {
            val file = cacheFile
            if (!file.isFile || file.length() <= 0L) return false
            // The cheap size check runs first, so the file is read and hashed only when it has
            // exactly the retired length.
            if (file.length() == RETIRED_SPLASH_BYTES.toLong() && isRetiredSplash(file.readBytes())) return false
            val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return false
            splashImage.setImageBitmap(bitmap)
            fallbackBrand.visibility = android.view.View.GONE
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun refreshRemoteSplash() {
        ApiClient.getSplashConfig(object : ApiClient.Callback<ApiClient.SplashConfig> {
            override fun onSuccess(config: ApiClient.SplashConfig) {
                // When the config is disabled or has no URL, nothing is stored and the existing
                // cache stays in place.
                if (!config.enabled || config.imageUrl.isBlank()) return
                val cachedVersion = prefs.getString("version", "").orEmpty()
                // A blank updatedAt never counts as the same version, so such configs download on
                // every launch.
                val sameVersion = cacheFile.isFile && cacheFile.length() > 0L &&
                    config.updatedAt.isNotBlank() && config.updatedAt == cachedVersion
                // The duration is saved before the version check, so the next launch uses the new
                // timing even when the image is unchanged.
                prefs.edit()
                    .putLong("duration_ms", config.durationMs.coerceIn(800L, 1800L))
                    .apply()
                if (sameVersion) return
                downloadAndCache(config)
            }

            override fun onError(message: String) = Unit
        })
    }

    private fun downloadAndCache(config: ApiClient.SplashConfig) {
        Thread {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(config.imageUrl.withVersion(config.updatedAt)).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 2_500
                    readTimeout = 3_500
                    instanceFollowRedirects = true
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0")
                    setRequestProperty("Pragma", "no-cache")
                    setRequestProperty("Accept", "image/*")
                }
                val bytes = connection.inputStream.use { it.readBytes() }
                // Retired bytes give a null bitmap but still pass through to the write below.
                // Bytes that cannot be decoded throw instead, which skips both the file write and
                // the preference update.
                val bitmap = if (isRetiredSplash(bytes)) null
                else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: throw IllegalStateException("启动图解码失败")
                cacheFile.outputStream().use { it.write(bytes) }
                prefs.edit()
                    .putString("version", config.updatedAt)
                    .putLong("duration_ms", config.durationMs.coerceIn(800L, 1800L))
                    .apply()
                // For retired bytes, the cache and version are recorded but nothing is displayed.
                // showCachedImage rejects that file on later launches.
                if (bitmap == null) return@Thread
                runOnUiThread {
                    if (completed.get() || isFinishing || isDestroyed) return@runOnUiThread
                    val elapsed = SystemClock.elapsedRealtime() - launchAt
                    // Past 1.2 s the swap is skipped and the current schedule stands.
                    if (elapsed > 1_200L) return@runOnUiThread
                    splashImage.setImageBitmap(bitmap)
                    fallbackBrand.visibility = android.view.View.GONE
                    // Example: with elapsed 900, remaining is 1250, so a duration of 1800 becomes
                    // 1250. The exit then lands about 2150 ms after launch, just before the 2200
                    // ms hard timeout.
                    val remaining = (2_150L - elapsed).coerceAtLeast(350L)
                    scheduleOpen(config.durationMs.coerceIn(800L, 1800L).coerceAtMost(remaining))
                }
            } catch (_: Exception) {
                // 远程启动图失败不阻塞主流程，直接使用现有品牌图或继续进入应用。
            } finally {
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * Matches on exact length first, then compares the Base64 (no line wrap) of the SHA-256 digest
     * with the stored constant.
     */
    private fun isRetiredSplash(bytes: ByteArray): Boolean {
        if (bytes.size != RETIRED_SPLASH_BYTES) return false
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes)
        return Base64.encodeToString(actual, Base64.NO_WRAP) == RETIRED_SPLASH_SHA256
    }

    /**
     * Adds the version as a query parameter to defeat caching. For example, "a.png" with version
     * "7" becomes "a.png?v=7", and a URL that already has '?' gets "&v=7" instead.
     */
    private fun String.withVersion(version: String): String {
        if (version.isBlank()) return this
        val separator = if (contains('?')) '&' else '?'
        return this + separator + "v=" + version
    }

    /**
     * Restarts the progress animation from 0 and replaces any pending exit. Both the animation and
     * the delay are at least 350 ms, so the bar reaches 100% as the screen opens.
     */
    private fun scheduleOpen(duration: Long) {
        if (completed.get()) return
        handler.removeCallbacks(scheduledOpen)
        progressAnimator?.cancel()
        progress.progress = 0
        progressAnimator = ValueAnimator.ofInt(0, 100).apply {
            this.duration = duration.coerceAtLeast(350L)
            addUpdateListener {
                val value = it.animatedValue as Int
                progress.progress = value
                progressText.text = "正在进入 $value%"
            }
            start()
        }
        handler.postDelayed(scheduledOpen, duration.coerceAtLeast(350L))
    }

    private fun openNextScreen() {
        // Only the first caller gets past the compareAndSet. A timeout firing after a scheduled
        // open, or the reverse, returns here.
        if (!completed.compareAndSet(false, true)) return
        handler.removeCallbacks(hardTimeout)
        handler.removeCallbacks(scheduledOpen)
        progressAnimator?.cancel()
        // Going to the main screen requires both a stored session and accepted privacy. Otherwise
        // the login screen opens.
        val alreadyLoggedIn = SessionManager(this).hasSession() &&
            PrivacyManager.hasAcceptedPrivacy(this)
        startActivity(Intent(this, if (alreadyLoggedIn) MainActivity::class.java else LoginActivity::class.java).apply {
            if (alreadyLoggedIn) {
                // 已登录：复用任务中已有的主页面实例，不新建任务。
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            } else {
                // The login path clears the task, so pressing back from login cannot return to the
                // splash or to older screens.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            // Tells the target screen that the splash has already been displayed.
            putExtra("startup_splash_shown", true)
        })
        finish()
    }

    /**
     * Removes pending runnables so that a destroyed instance never starts another screen.
     */
    override fun onDestroy() {
        handler.removeCallbacks(hardTimeout)
        handler.removeCallbacks(scheduledOpen)
        progressAnimator?.cancel()
        progressAnimator = null
        super.onDestroy()
    }

    /**
     * Converts dp to pixels and truncates. For example, density 2.75 turns dp(86) into 236.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val RETIRED_SPLASH_BYTES = 2_199_124
        const val RETIRED_SPLASH_SHA256 = "M5deqz7fNP8P5SEb7b4cEUkYgX2OqqFdNLiD+GYqGNc="
    }
}
