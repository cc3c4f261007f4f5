/*
 * Nanosecond durations of the preprocess and process steps of one screenshot.
 */
package com.cyvazo.sdk.screenshot.stats

data class ScreenshotStats(
    val preprocessNanos: Long,
    val processNanos: Long
)
