/*
 * Limits speed to six fixed values, with any other value falling back to 1.0; labels match values
 * by index.
 */
package com.sysalio.quizreward.video

object ShortVideoSpeed {
    val values = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f, 3.0f)
    private val labels = listOf("0.75×", "1.0×", "1.25×", "1.5×", "2.0×", "3.0×")

    fun sanitize(value: Float): Float = if (value in values) value else 1.0f

    fun label(value: Float): String = labels[values.indexOf(sanitize(value))]
}
