/*
 * Matches a root view holder that holds this exact view instance, compared by reference rather
 * than by equals.
 */
package com.cyvazo.sdk.recorder

import android.view.View
import com.cyvazo.sdk.screenshot.ScreenshotConstructor

internal class RootViewHolderFilter(private val view: View) : (ScreenshotConstructor.ViewHolder.Root) -> Boolean {

    override fun invoke(holder: ScreenshotConstructor.ViewHolder.Root): Boolean {
        return holder.view === view
    }

}
