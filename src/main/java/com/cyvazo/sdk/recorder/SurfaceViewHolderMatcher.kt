/*
 * Matches a surface view holder whose view is exactly the given SurfaceView instance, compared by
 * reference.
 */
package com.cyvazo.sdk.recorder

import android.view.SurfaceView
import com.cyvazo.sdk.screenshot.ScreenshotConstructor

internal class SurfaceViewHolderMatcher(private val view: SurfaceView) : (ScreenshotConstructor.ViewHolder.Surface) -> Boolean {

    override fun invoke(holder: ScreenshotConstructor.ViewHolder.Surface): Boolean {
        return holder.view === view
    }

}
