package com.cyvazo.sdk.recorder

import com.cyvazo.sdk.screenshot.ScreenshotConstructor
import com.cyvazo.sdk.screenshot.model.Screenshot
import com.cyvazo.sdk.screenshot.stats.ScreenshotStats
import kotlin.jvm.internal.Ref

internal class NotifyNewScreenshot(
    private val screenshot: ScreenshotConstructor,
    private val screenshotRef: Ref.ObjectRef<Screenshot>,
    private val stats: ScreenshotStats
) : () -> Unit {

    override fun invoke() {
        screenshot.listener.onNewScreenshot(screenshotRef.element, stats, screenshot.sessionId)
    }

}
