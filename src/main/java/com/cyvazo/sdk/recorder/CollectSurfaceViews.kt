/*
 * Adds each SurfaceView that has a valid surface and a nonzero width and height to the
 * screenshot's surfaceViews; other views are ignored.
 */
package com.cyvazo.sdk.recorder

import android.view.SurfaceView
import android.view.View
import com.cyvazo.sdk.common.utils.extensions.plusAssign
import com.cyvazo.sdk.screenshot.ScreenshotConstructor

internal class CollectSurfaceViews(private val screenshot: ScreenshotConstructor) : (View) -> Unit {

    override fun invoke(child: View) {
        if (child is SurfaceView) {
            @Suppress("DEPRECATION")
            if (child.holder.surface.isValid && child.width > 0 && child.height > 0) {
                screenshot.surfaceViews += child
            }
        }
    }

}
