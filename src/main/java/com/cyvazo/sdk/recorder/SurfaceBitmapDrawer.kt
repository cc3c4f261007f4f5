/*
 * For one root, draws the captured bitmap of each surface view holder onto the screenshot canvas,
 * but only for holders whose view passes the given criteria.
 */
package com.cyvazo.sdk.recorder

import android.view.SurfaceView
import com.cyvazo.sdk.screenshot.ScreenshotConstructor

internal class SurfaceBitmapDrawer(
    private val root: ScreenshotConstructor.ViewHolder.Root,
    private val screenshot: ScreenshotConstructor
) : ((SurfaceView?) -> Boolean) -> Unit {

    override fun invoke(criteria: (SurfaceView?) -> Boolean) {
        for (surfaceViewHolder in root.surfaceViewHolders) {
            if (criteria(surfaceViewHolder.view)) {
                // A null source rect takes the whole bitmap and scales it into the view's recorded
                // rect; a null paint means default drawing.
                @Suppress("DEPRECATION")
                screenshot.canvas.drawBitmap(
                    surfaceViewHolder.bitmap,
                    null,
                    surfaceViewHolder.viewDescription.rect,
                    null
                )
            }
        }
    }

}
