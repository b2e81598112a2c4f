/*
 * Shows a drama's cover image in a Compose layout, reading it from a file in the app cache or
 * downloading it first. DramaPoster measures the space it is given and starts loadPoster on the IO
 * dispatcher whenever the cover address or that size changes. loadPoster names each cached file
 * after a digest of the address, downloads it only when that file is absent, and then decodes it
 * at a reduced size that still covers the space. clearPosterCache empties the same folder that
 * loadPoster fills.
 */
package com.sysalio.quizreward.video

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fills its parent with the drama's cover, decoded for the parent's size and kept on disk. A plain
 * block with the series name stands in while the cover loads or when it cannot be had.
 */
@Composable
fun DramaPoster(drama: ShortDrama, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    BoxWithConstraints(modifier.fillMaxSize().background(Color(0xFF5A4A42)), contentAlignment = Alignment.Center) {
        // An unbounded side counts as 0, and a 0 turns off the downsampling loop in loadPoster, so
        // the cover is then decoded at full size.
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else 0
        val height = if (constraints.hasBoundedHeight) constraints.maxHeight else 0
        // The state starts at null, so the series name shows at once; a new cover address or a new
        // pixel size restarts the load.
        val cover by produceState<ImageBitmap?>(null, drama.cover, width, height) {
            value = withContext(Dispatchers.IO) { loadPoster(context, drama.cover, width, height) }
        }
        // Copied into a local value so the null check can smart-cast; a property read through a
        // delegate cannot be smart-cast.
        val image = cover
        if (image != null) {
            Image(image, drama.series, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(drama.series, Modifier.padding(4.dp), color = Color.White, fontSize = 10.sp, textAlign = TextAlign.Center, maxLines = 3)
        }
    }
}

/**
 * The folder sits under the application cache directory, which the system may empty on its own, so
 * a cover can always be fetched again.
 */
private fun posterDir(context: Context) = File(context.applicationContext.cacheDir, "drama-posters")

/** Deletes the downloaded covers; the settings' clear-cache action calls it off the main thread. */
fun clearPosterCache(context: Context) {
    // listFiles gives null when the folder does not exist yet, and then nothing happens; leftover
    // ".part" files are deleted along with the covers.
    posterDir(context).listFiles()?.forEach { it.delete() }
}

private fun loadPoster(context: Context, url: String, width: Int, height: Int): ImageBitmap? {
    // With a blank address nothing is fetched, and the caller keeps showing the series name.
    if (url.isBlank()) return null
    val dir = posterDir(context).also { it.mkdirs() }
    // The MD5 digest of the address as 32 hex characters, so one address always maps to one file;
    // the file does not depend on the size, and each size decodes the same file in its own way.
    val name = MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
    val file = File(dir, name)
    return runCatching {
        // Once the file exists it is never downloaded again, so a cached cover stays as it is
        // until the cache is cleared.
        if (!file.exists()) {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 8000
                connection.readTimeout = 12000
                // runCatching is inline, so this return leaves loadPoster with null and writes no
                // file; the finally block still disconnects.
                if (connection.responseCode !in 200..299) return null
                // Written aside first, so a broken download never stands as a cached cover.
                val part = File(dir, "$name.part")
                connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                // The complete file takes the final name only after the copy has finished.
                part.renameTo(file)
            } finally {
                connection.disconnect()
            }
        }
        // The largest power-of-two reduction that still covers the wanted size.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in, and no pixels
        // are read into memory.
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        // The loop doubles the sample while half of each side still covers the target. For a
        // 1080×1440 cover in a 300×400 box, sample 2 passes because 540≥300 and 720≥400, and
        // sample 4 fails because 270<300. The cover is therefore decoded at 540×720.
        while (width > 0 && height > 0 && bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
        // decodeFile gives null for a file it cannot read, and any exception in the block (a bad
        // address, a timeout, an IO error) also ends as null through getOrNull.
        BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
    }.getOrNull()
}
