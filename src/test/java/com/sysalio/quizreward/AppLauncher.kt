package com.sysalio.quizreward

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.sysalio.idiomguide.TestBackend
import com.sysalio.idiomguide.TestDevice
import com.sysalio.quizreward.ads.GroMoreSplashActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app here, as Android's launcher would, with Robolectric as its host: the backend
 * stand-in, then the launcher activity (MAIN, LAUNCHER), then each screen it leads to. What each
 * screen shows goes to target/launch/: its texts, and a picture where Robolectric draws one
 * (native graphics). Run by ./start.sh; not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()
    private val out = File("target/launch").apply { mkdirs() }

    @Test
    fun launch() {
        println("backend stand-in on 127.0.0.1:${TestBackend.server.port()}")
        TestDevice.videoDecoder()
        var intent: Intent? = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.sysalio.idiomguide", GroMoreSplashActivity::class.java.name)
        var step = 1
        while (intent != null && step <= 3) {
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
                .setup().get()
            TestBackend.waitFor { true }
            record(step++, activity)
            var next: Intent? = null
            // lets the app run until it leads on, or for a few seconds
            runCatching { TestBackend.waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null } }
            intent = next
        }
    }

    private fun record(step: Int, activity: Activity) {
        val name = "$step-${activity.javaClass.simpleName}"
        val texts = mutableListOf<String>()
        collect(activity.window.decorView, texts)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { collect(it.window!!.decorView, texts) }
        // screens without Compose content have no semantics roots
        runCatching { compose.onAllNodes(isRoot()).fetchSemanticsNodes() }.getOrDefault(emptyList()).forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.children.forEach(::walk)
            }
            walk(root)
        }
        File(out, "$name.txt").writeText(texts.joinToString("\n") + "\n")
        println("$name: ${texts.joinToString(" | ")}")
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun collect(view: View, texts: MutableList<String>) {
        if (!view.isShown || view is ComposeView) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
    }
}
