// A stand-in for the device's compositor, which Robolectric lacks: a SurfaceView whose holder has a valid surface,
// so that the screenshot pipeline collects it and PixelCopy copies it (Robolectric renders the view for that).
package com.cyvazo.sdk

import android.content.Context
import android.graphics.PixelFormat
import android.media.ImageReader
import android.view.SurfaceHolder
import android.view.SurfaceView

class DeviceSurfaceView(context: Context) : SurfaceView(context) {

    private val surface = ImageReader.newInstance(64, 64, PixelFormat.RGBA_8888, 2).surface

    /**
     * Delegates everything to the real holder except getSurface, which returns the reader's 64 x
     * 64 surface.
     */
    override fun getHolder(): SurfaceHolder = object : SurfaceHolder by super.getHolder() {
        override fun getSurface() = this@DeviceSurfaceView.surface
    }

}
