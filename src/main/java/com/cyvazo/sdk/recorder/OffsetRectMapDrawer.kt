/*
 * Draws every rect in every list of a map in one color, as a translucent fill plus an outline,
 * after shifting it by a fixed offset; it reuses the constructor's overlay paint.
 */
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
                rect.offset(offsetX, offsetY)
                screenshot.overlayPaint.apply {
                    style = Paint.Style.FILL
                    this.color = color
                    // Alpha is set after color, because setting color replaces the alpha; the fill
                    // ends up at 50 of 255.
                    alpha = 50
                }
                screenshot.canvas.drawRect(rect, screenshot.overlayPaint)
                screenshot.overlayPaint.apply {
                    style = Paint.Style.STROKE
                    // Setting color again restores that color's own alpha, so the outline does not
                    // use the 50.
                    this.color = color
                }
                screenshot.canvas.drawRect(rect, screenshot.overlayPaint)
            }
        }
    }

}
