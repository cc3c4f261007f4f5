/*
 * Robolectric tests of ScreenshotConstructor on one activity holding two text views and two
 * surface views, each 64 x 40 on green, with the second of each pair marked sensitive. take waits
 * until the runner's worker is waiting, submits one screenshot of the decor view, and idles the
 * main looper until the listener has it. Pixels are then read at view centres. The tests cover
 * masking and delivery, a root absent from the frame, and a request refused while the worker is
 * busy.
 */
package com.cyvazo.sdk.screenshot

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cyvazo.sdk.DeviceSurfaceView
import com.cyvazo.sdk.frameOf
import com.cyvazo.sdk.screenRect
import com.cyvazo.sdk.screenshot.model.Screenshot
import com.cyvazo.sdk.screenshot.stats.ScreenshotStats
import com.cyvazo.sdk.wireframe.ViewInstanceIdResolver
import com.cyvazo.sdk.wireframe.model.Wireframe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class ScreenshotConstructorTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private val plain = TextView(activity)

    private val secret = TextView(activity)

    private val views = listOf(plain, secret, DeviceSurfaceView(activity), DeviceSurfaceView(activity))

    private val root = activity.window.decorView

    /**
     * Filled by the listener on the main thread.
     */
    private val delivered = ArrayList<Triple<Screenshot, ScreenshotStats, String?>>()

    private val constructor = ScreenshotConstructor { screenshot, stats, sessionId -> delivered += Triple(screenshot, stats, sessionId) }

    init {
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            views.forEach { it.setBackgroundColor(Color.GREEN); addView(it, 64, 40) }
        })
        listOf(secret, views[3]).forEach { it.setContentSensitivity(View.CONTENT_SENSITIVITY_SENSITIVE) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun awaitWorker(state: Thread.State) {
        while (constructor.runner.worker.state != state) Thread.sleep(1)
    }

    /**
     * single fails unless exactly one screenshot arrived.
     */
    private fun awaitDelivery() = delivered.apply { while (isEmpty()) shadowOf(Looper.getMainLooper()).idle() }.single()

    private fun take(frame: Wireframe.Frame): Triple<Screenshot, ScreenshotStats, String?> {
        awaitWorker(Thread.State.WAITING)
        assertTrue(constructor.takeScreenshot(listOf(root), frame))
        return awaitDelivery()
    }

    /**
     * The centre pixel: a view at Rect(0, 40, 64, 80) is read at (32, 60).
     */
    private fun Bitmap.colorAt(view: View) = view.screenRect().let { getPixel(it.centerX(), it.centerY()) }

    @Test
    fun masksSensitiveViewsAndSurfacesAndDeliversOnTheListener() {
        constructor.sessionId = "session-1"

        // the wireframe names the sensitive view; the sensitive surface is found by its own flag
        val (screenshot, stats, sessionId) = take(frameOf(root, sensitive = { it === secret }))

        // The plain text stays green, the secret text is masked black by the wireframe flag, the
        // plain surface stays green and the sensitive surface is black.
        assertEquals(listOf(Color.GREEN, Color.BLACK, Color.GREEN, Color.BLACK), views.map { screenshot.bitmap.colorAt(it) })
        assertEquals("session-1", sessionId)
        assertTrue(stats.preprocessNanos > 0 && stats.processNanos > 0)
    }

    @Test
    fun leavesOutARootWithNoWindowInTheFrame() {
        // The frame's only window describes plain, not the decor view, so the root has no window
        // and is left out.
        val bitmap = take(frameOf(plain)).first.bitmap

        // A fresh ARGB_8888 bitmap is all transparent, so this shows nothing was drawn.
        assertTrue(bitmap.sameAs(Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun dropsARequestWhileTheWorkerIsBusy() {
        val busy = AtomicBoolean(true)
        // only the worker reads the window's views: it stays busy on them until the test lets it go
        val subviews = object : AbstractList<Wireframe.Frame.Scene.Window.View>() {
            // Reports no views, but only after busy is cleared, which keeps the worker spinning in
            // RUNNABLE.
            override val size get() = 0.also { while (busy.get()) Thread.yield() }
            override fun get(index: Int) = throw IndexOutOfBoundsException()
        }
        val rect = plain.screenRect()
        val frame = frameOf(rect, Wireframe.Frame.Scene.Window("w", rect, null, subviews, ViewInstanceIdResolver.resolve(plain)))
        awaitWorker(Thread.State.WAITING)
        assertTrue(constructor.takeScreenshot(listOf(plain), frame))
        awaitWorker(Thread.State.RUNNABLE)

        // Refused because the worker is still inside the first request.
        assertFalse(constructor.takeScreenshot(listOf(plain), frame))
        busy.set(false)
        // The frame rect is plain's rect, so the delivered bitmap has that width.
        assertEquals(rect.width(), awaitDelivery().first.bitmap.width)
    }

}
