/*
 * Draws like a normal Canvas while recording a tree of wireframe views. drawModifier opens a view
 * and endDraw closes it, and views opened while another is open become its subviews. Each rect,
 * round rect, path or bitmap drawn while a view is open widens that view's rect to the drawn
 * bounds under the current matrix. drawAndroidView opens, draws and closes in one call.
 */
package com.cyvazo.sdk.wireframe.canvas.compose

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import androidx.compose.ui.geometry.Size
import com.cyvazo.sdk.recorder.isSensitive
import com.cyvazo.sdk.wireframe.ViewInstanceIdResolver
import com.cyvazo.sdk.wireframe.model.Wireframe

// builds the wireframe views of the nodes drawn into it that carry a SmartlookModifier
internal class ComposeCanvas(bitmap: Bitmap) : Canvas(bitmap) {

    val views = ArrayList<Wireframe.Frame.Scene.Window.View>()

    /**
     * A stack of open views; the last one is the innermost.
     */
    private val openViews = ArrayList<Wireframe.Frame.Scene.Window.View>()

    private val bounds = RectF()

    private val drawMatrix = Matrix()

    private val drawnRect = Rect()

    fun drawModifier(modifier: SmartlookModifier, name: String, size: Size) {
        // The name becomes the view's instanceId, and a null isSensitive counts as not sensitive.
        open(modifier.id, null, name, modifier.isSensitive == true)
        // Seeds the rect with the node's size under the current matrix, so 40 x 30 after
        // translate(10, 20) gives Rect(10, 20, 50, 50).
        widen(0f, 0f, size.width, size.height)
    }

    fun endDraw() {
        // Every endDraw must match an earlier open; with no view open, removeAt throws.
        openViews.removeAt(openViews.lastIndex)
    }

    fun drawAndroidView(view: android.view.View, modifier: SmartlookModifier) {
        open(
            modifier.id,
            view.javaClass.name,
            ViewInstanceIdResolver.resolve(view),
            modifier.isSensitive ?: view.isSensitive()
        )
        widen(0f, 0f, view.width.toFloat(), view.height.toFloat())
        // Drawing through this canvas lets the view's own draw calls widen its rect.
        view.draw(this)
        endDraw()
    }

    private fun open(id: String?, typename: String?, instanceId: String, isSensitive: Boolean) {
        val view = Wireframe.Frame.Scene.Window.View(
            id, null, typename, Rect(), null, false, null, 1f, null, null, ArrayList(), instanceId, isSensitive, true
        )
        ((openViews.lastOrNull()?.subviews ?: views) as MutableList) += view
        openViews += view
    }

    // the open view's rect takes in what is drawn, where the canvas's matrix puts it
    private fun widen(left: Float, top: Float, right: Float, bottom: Float) {
        // With no view open, the drawing still happens but nothing is recorded.
        val rect = openViews.lastOrNull()?.rect ?: return
        bounds.set(left, top, right, bottom)
        @Suppress("DEPRECATION")
        getMatrix(drawMatrix)
        drawMatrix.mapRect(bounds)
        // roundOut rounds outward, so 10.2 to 49.6 becomes 10 to 50; a union with an empty rect
        // takes the other rect whole.
        rect.union(drawnRect.also { bounds.roundOut(it) })
    }

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        super.drawRect(left, top, right, bottom, paint)
        widen(left, top, right, bottom)
    }

    override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) {
        super.drawRoundRect(left, top, right, bottom, rx, ry, paint)
        widen(left, top, right, bottom)
    }

    override fun drawPath(path: Path, paint: Paint) {
        super.drawPath(path, paint)
        val pathBounds = RectF().also { path.computeBounds(it, true) }
        widen(pathBounds.left, pathBounds.top, pathBounds.right, pathBounds.bottom)
    }

    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) {
        super.drawBitmap(bitmap, src, dst, paint)
        widen(dst.left.toFloat(), dst.top.toFloat(), dst.right.toFloat(), dst.bottom.toFloat())
    }

}
