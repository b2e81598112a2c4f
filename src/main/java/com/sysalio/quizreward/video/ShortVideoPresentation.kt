/*
 * Formats playback times, turns a seek fraction into a clamped position, and builds a share
 * message that adds the episode link only when the link passes a strict https check.
 */
package com.sysalio.quizreward.video

import java.net.URI
import java.util.Locale

object ShortVideoPresentation {
    fun time(milliseconds: Int): String {
        // Negative input counts as zero; e.g. 3_725_000 ms gives 3725 s, shown as 1:02:05.
        val totalSeconds = (milliseconds.coerceAtLeast(0)) / 1_000
        return if (totalSeconds >= 3_600) {
            String.format(Locale.ROOT, "%d:%02d:%02d", totalSeconds / 3_600, (totalSeconds / 60) % 60, totalSeconds % 60)
        } else {
            String.format(Locale.ROOT, "%02d:%02d", totalSeconds / 60, totalSeconds % 60)
        }
    }

    fun seekPosition(fraction: Float, duration: Int): Int {
        // NaN or infinite fractions and non-positive durations seek to 0; e.g. 0.5 of 90_000 gives
        // 45_000.
        if (!fraction.isFinite() || duration <= 0) return 0
        return (fraction.coerceIn(0f, 1f).toDouble() * duration)
            .toInt()
            .coerceIn(0, duration)
    }

    fun shareText(item: ShortEpisode): String {
        // Only plain https links without credentials, query or fragment are shared.
        val publicUrl = runCatching {
            with(URI(item.url)) {
                if (
                    scheme.equals("https", true) &&
                    !host.isNullOrBlank() &&
                    userInfo == null &&
                    rawQuery == null &&
                    rawFragment == null
                ) {
                    item.url
                } else {
                    ""
                }
            }
        }.getOrDefault("")
        return buildString {
            append("我在福聚里看《${item.series}》第${item.number}集")
            if (item.title.isNotBlank()) append("：${item.title}")
            append("，免费分享给你。")
            if (publicUrl.isNotBlank()) {
                append("\n")
                append(publicUrl)
            }
        }
    }
}
