/*
 * Builds a masked screenshot in two steps handed to a task runner. preprocess draws each sized
 * root view into a holder bitmap and starts a PixelCopy for each of its surface views that the
 * frame describes. process waits until every copy has called back, draws each root that has a
 * window in the frame onto one frame-sized bitmap, covers the sensitive areas, and posts the
 * result to the listener on the main thread. Holders carry over between calls, so their bitmaps
 * are reused while sizes hold.
 */
package com.cyvazo.sdk.screenshot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import com.cyvazo.sdk.recorder.CollectSurfaceViews
import com.cyvazo.sdk.recorder.InsensitiveSurfaceFilter
import com.cyvazo.sdk.recorder.NotifyNewScreenshot
import com.cyvazo.sdk.recorder.OffsetRectDrawer
import com.cyvazo.sdk.recorder.OffsetRectMapDrawer
import com.cyvazo.sdk.recorder.RootViewHolderMatcher
import com.cyvazo.sdk.recorder.ScreenshotTaskRunner
import com.cyvazo.sdk.recorder.SensitiveSurfaceFilter
import com.cyvazo.sdk.recorder.SurfaceBitmapDrawer
import com.cyvazo.sdk.recorder.SurfaceViewHolderMatcher
import com.cyvazo.sdk.recorder.removeFirstMatching
import com.cyvazo.sdk.screenshot.model.Screenshot
import com.cyvazo.sdk.screenshot.stats.ScreenshotStats
import com.cyvazo.sdk.wireframe.extension.calcSensitiveViewsVisibleRects
import com.cyvazo.sdk.wireframe.extension.findViewByInstance
import com.cyvazo.sdk.wireframe.extension.findWindow
import com.cyvazo.sdk.wireframe.extension.rect
import com.cyvazo.sdk.wireframe.model.Wireframe
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.measureNanoTime

class ScreenshotConstructor(val listener: Listener) {

    var sessionId: String? = null

    // marks the masked sensitive areas in this colour; null: off
    var overlayColor: Int? = null

    internal val surfaceViews = ArrayList<SurfaceView>()

    /**
     * Set at the start of each process to a canvas over that screenshot's bitmap; nothing may draw
     * through it before the first process.
     */
    internal lateinit var canvas: Canvas

    internal val paint = Paint().apply { color = Color.BLACK }

    internal val overlayPaint = Paint()

    internal val runner = ScreenshotTaskRunner()

    private var rootViewHolders = ArrayList<ViewHolder.Root>()

    private val pendingCopies = AtomicInteger()

    /**
     * Both copy callbacks and deliveries run on the main looper, so neither completes while the
     * main looper is blocked.
     */
    private val handler = Handler(Looper.getMainLooper())

    // the screenshot comes to the listener on the main thread; false: the worker is busy and drops the request
    fun takeScreenshot(rootViews: List<View>, frame: Wireframe.Frame): Boolean {
        // Written by the first action and read by the second, so the second must run after the
        // first.
        var preprocessNanos = 0L
        return runner.submit(
            { preprocessNanos = measureNanoTime { preprocess(rootViews, frame) } },
            { process(frame, preprocessNanos) }
        )
    }

    // on the caller's thread
    private fun preprocess(rootViews: List<View>, frame: Wireframe.Frame) {
        val lastHolders = rootViewHolders
        rootViewHolders = ArrayList()
        // Zero-sized views are skipped because Bitmap.createBitmap rejects a zero width or height.
        for (view in rootViews.filter { it.width > 0 && it.height > 0 }) {
            // A holder from the last call that RootViewHolderMatcher accepts is refitted and
            // reused; otherwise a new one is made.
            val root = lastHolders.iterator().removeFirstMatching(RootViewHolderMatcher(view))?.apply { fit(view) }
                ?: ViewHolder.Root(view)
            // A SurfaceView's content is not drawn by view.draw; it is copied into its own bitmap
            // below.
            view.draw(Canvas(root.bitmap))
            surfaceViews.clear()
            view.forEachInTree(CollectSurfaceViews(this))
            val lastSurfaceHolders = ArrayList(root.surfaceViewHolders)
            root.surfaceViewHolders.clear()
            for (surfaceView in surfaceViews) {
                // A surface that the frame does not describe gets no copy and no holder.
                val description = frame.findViewByInstance(surfaceView) ?: continue
                val holder = lastSurfaceHolders.iterator().removeFirstMatching(SurfaceViewHolderMatcher(surfaceView))
                    ?.apply { fit(surfaceView); viewDescription = description }
                    ?: ViewHolder.Surface(surfaceView, description)
                // Counted before the request, so process never sees zero while this copy is still
                // pending.
                pendingCopies.incrementAndGet()
                // The callback ignores the result code, so a failed copy still decrements and
                // leaves the holder's bitmap erased or new.
                PixelCopy.request(surfaceView, holder.bitmap, { pendingCopies.decrementAndGet() }, handler)
                root.surfaceViewHolders += holder
            }
            rootViewHolders += root
        }
    }

    // on the worker
    private fun process(frame: Wireframe.Frame, preprocessNanos: Long) {
        val result: Screenshot
        val processNanos = measureNanoTime {
            // a spin, not a wait: the task runner takes a waiting worker for an idle one
            while (pendingCopies.get() > 0) Thread.yield()
            val frameRect = frame.rect
            // Roots are drawn shifted by minus the frame's left and top: a frame rect (0, 24,
            // 1080, 2400) gives a 1080 x 2376 bitmap, and a window at y 24 lands at row 0.
            val bitmap = Bitmap.createBitmap(frameRect.width(), frameRect.height(), Bitmap.Config.ARGB_8888)
            canvas = Canvas(bitmap)
            for (root in rootViewHolders) {
                // nothing is known of the sensitive views of a root with no window in the frame
                val window = frame.findWindow(root.view) ?: continue
                draw(root, window, -frameRect.left, -frameRect.top)
            }
            result = Screenshot(bitmap)
        }
        val notify = NotifyNewScreenshot(this, result, ScreenshotStats(preprocessNanos, processNanos))
        handler.post { notify() }
    }

    /**
     * On a translated canvas it first draws the surface bitmaps that SensitiveSurfaceFilter
     * accepts, then the root bitmap over them. After restoring, it covers each sensitive view's
     * visible rects and the surfaces that InsensitiveSurfaceFilter accepts, handing the offset to
     * the drawers, so the masks land on top.
     */
    private fun draw(root: ViewHolder.Root, window: Wireframe.Frame.Scene.Window, offsetX: Int, offsetY: Int) {
        canvas.save()
        canvas.translate(offsetX.toFloat(), offsetY.toFloat())
        SurfaceBitmapDrawer(root, this)(SensitiveSurfaceFilter)
        canvas.drawBitmap(root.bitmap, null, window.rect, null)
        canvas.restore()

        val mask = OffsetRectDrawer(offsetX, offsetY, this)
        window.calcSensitiveViewsVisibleRects().values.forEach { it.forEach(mask) }
        root.surfaceViewHolders.filter { InsensitiveSurfaceFilter(it.view) }.forEach { mask(Rect(it.viewDescription.rect)) }
        // Marks the sensitive rects in the overlay colour after the masks, and only when a colour
        // is set.
        overlayColor?.let { OffsetRectMapDrawer(offsetX, offsetY, this)(window.calcSensitiveViewsVisibleRects(), it) }
    }

    fun interface Listener {

        fun onNewScreenshot(screenshot: Screenshot, stats: ScreenshotStats, sessionId: String?)

    }

    internal sealed class ViewHolder(view: View) {

        var bitmap: Bitmap = createBitmap(view)

        // keeps the bitmap while the view's size stays
        fun fit(view: View) {
            if (bitmap.width != view.width || bitmap.height != view.height) {
                bitmap = createBitmap(view)
            } else {
                // Erased so the last screenshot's pixels cannot show through a reused bitmap.
                bitmap.eraseColor(Color.TRANSPARENT)
            }
        }

        class Root(val view: View) : ViewHolder(view) {

            val surfaceViewHolders = ArrayList<Surface>()

        }

        class Surface(val view: SurfaceView, var viewDescription: Wireframe.Frame.Scene.Window.View) : ViewHolder(view)

    }

}

private fun createBitmap(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)

/**
 * Visits the view first, then each child's subtree in child index order, depth first.
 */
private fun View.forEachInTree(action: (View) -> Unit) {
    action(this)
    if (this is ViewGroup) {
        for (i in 0 until childCount) getChildAt(i).forEachInTree(action)
    }
}
