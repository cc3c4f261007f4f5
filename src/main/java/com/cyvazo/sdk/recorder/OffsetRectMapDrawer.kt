package com.cyvazo.sdk.recorder

import android.graphics.Paint
import android.graphics.Rect
import com.cyvazo.sdk.screenshot.ScreenshotConstructor

internal class OffsetRectMapDrawer(
    private val offsetX: Int,
    private val offsetY: Int,
    private val screenshot: ScreenshotConstructor
) : (Map<*, List<Rect>>, Int) -> Unit {

    override fun invoke(map: Map<*, List<Rect>>, color: Int) {
        for (rects in map.values) {
            for (rect in rects) {
                val innerRect = rect.apply {
                    offset(offsetX, offsetY)
                }
                screenshot.overlayPaint.apply {
                    style = Paint.Style.FILL
                    this.color = color
                    alpha = 50
                }
                screenshot.canvas.drawRect(innerRect, screenshot.overlayPaint)
                screenshot.overlayPaint.apply {
                    style = Paint.Style.STROKE
                    this.color = color
                }
                screenshot.canvas.drawRect(innerRect, screenshot.overlayPaint)
            }
        }
    }

}
