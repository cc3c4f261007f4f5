/*
 * A deferred action that hands a finished screenshot and its stats to the constructor's listener,
 * along with the constructor's session id as read when it is invoked.
 */
package com.cyvazo.sdk.recorder

import com.cyvazo.sdk.screenshot.ScreenshotConstructor
import com.cyvazo.sdk.screenshot.model.Screenshot
import com.cyvazo.sdk.screenshot.stats.ScreenshotStats

internal class NotifyNewScreenshot(
    private val screenshot: ScreenshotConstructor,
    private val result: Screenshot,
    private val stats: ScreenshotStats
) : () -> Unit {

    override fun invoke() {
        screenshot.listener.onNewScreenshot(result, stats, screenshot.sessionId)
    }

}
