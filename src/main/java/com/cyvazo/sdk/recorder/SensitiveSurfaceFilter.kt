/*
 * A predicate that accepts a surface view only when it is non-null and its isSensitive() returns
 * false.
 */
package com.cyvazo.sdk.recorder

import android.view.SurfaceView

internal object SensitiveSurfaceFilter : (SurfaceView?) -> Boolean {

    override fun invoke(surfaceView: SurfaceView?): Boolean {
        return surfaceView != null && !surfaceView.isSensitive()
    }

}
