/*
 * A predicate that accepts a surface view only when it is non-null and its isSensitive() returns
 * true.
 */
package com.cyvazo.sdk.recorder

import android.view.SurfaceView

internal object InsensitiveSurfaceFilter : (SurfaceView?) -> Boolean {

    override fun invoke(surfaceView: SurfaceView?): Boolean {
        return surfaceView != null && surfaceView.isSensitive()
    }

}
