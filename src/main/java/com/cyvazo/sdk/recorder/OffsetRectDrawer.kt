/*
 * Shifts each rect it is given by a fixed offset, then draws it on the screenshot canvas with the
 * constructor's paint.
 */
package com.cyvazo.sdk.recorder

import android.graphics.Rect
import com.cyvazo.sdk.screenshot.ScreenshotConstructor

internal class OffsetRectDrawer(
    private val offsetX: Int,
    private val offsetY: Int,
    private val screenshot: ScreenshotConstructor
) : (Rect) -> Unit {

    override fun invoke(rect: Rect) {
        // The rect is moved in place, so the caller's object keeps the offset.
        rect.offset(offsetX, offsetY)
        screenshot.canvas.drawRect(rect, screenshot.paint)
    }

}
