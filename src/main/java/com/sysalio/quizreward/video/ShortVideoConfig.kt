/*
 * Describes the short-video feed settings, with defaults used when fields are omitted.
 */
package com.sysalio.quizreward.video

data class ShortVideoConfig(
    val enabled: Boolean = true,
    val adsEnabled: Boolean = false,
    val interval: Int = 3,
    val placementId: String = "",
    val socialEnabled: Boolean = false,
)
