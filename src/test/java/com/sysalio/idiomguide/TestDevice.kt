package com.sysalio.idiomguide

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** What Robolectric's device lacks: a video decoder for the stand-in's H.264 clip, set up per test. */
object TestDevice {
    private const val DECODER = "stand-in.avc.decoder"

    /** A pass-through decoder: playback runs on the clip's timing, the frames go nowhere. */
    fun videoDecoder() {
        val level = CodecProfileLevel().apply {
            profile = CodecProfileLevel.AVCProfileBaseline
            level = CodecProfileLevel.AVCLevel31
        }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(DECODER).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                    .setProfileLevels(arrayOf(level))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
                    .build()
            ).build()
        )
        ShadowMediaCodec.addDecoder(DECODER, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
    }
}
