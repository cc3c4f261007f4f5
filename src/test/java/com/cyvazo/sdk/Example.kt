/*
 * Runs the whole pipeline once under Robolectric. It lays out a text view, a Compose card and a
 * sensitive surface view, records the card with ComposeCanvas, and describes the window as a
 * frame. It prints the frame as JSON and checks that the byte encoding reads back equal. Finally
 * it takes a screenshot and writes it out as PNG.
 */
package com.cyvazo.sdk

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import com.cyvazo.sdk.screenshot.ScreenshotConstructor
import com.cyvazo.sdk.wireframe.canvas.compose.Card
import com.cyvazo.sdk.wireframe.canvas.compose.ComposeCanvas
import com.cyvazo.sdk.wireframe.extension.fromByteArray
import com.cyvazo.sdk.wireframe.extension.toByteArray
import com.cyvazo.sdk.wireframe.extension.toJSONObject
import com.cyvazo.sdk.wireframe.model.Wireframe
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

// The SDK's caller, from Compose content to a masked screenshot: mvn -B test -Dtest=Example
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val compose = ComposeView(activity).apply { setContent { Card(20, 20) } }
        val surface = DeviceSurfaceView(activity).apply { setContentSensitivity(View.CONTENT_SENSITIVITY_SENSITIVE) }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply { text = "Hello from Cyvazo" }, -1, 60)
            addView(compose, -1, 100)
            addView(surface, -1, 100)
        })
        // Runs the paused main looper so that layout gives the views their sizes.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView

        // the Compose content's wireframe views, placed on the screen
        val canvas = ComposeCanvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // Shifts the canvas to the ComposeView's screen position so the recorded rects match the
        // frame's screen coordinates; the card at (20, 20) lands 20 pixels right of and below the
        // view's corner.
        canvas.translate(compose.screenRect().left.toFloat(), compose.screenRect().top.toFloat())
        compose.draw(canvas)
        // The recorded Compose views become subviews of the ComposeView's description.
        val frame = frameOf(root, extra = mapOf(compose to canvas.views))
        println(Wireframe(listOf(frame)).toJSONObject().toString(2))
        val bytes = frame.toByteArray()
        println("frame: ${bytes.size} bytes, read back the same: ${Wireframe.Frame.fromByteArray(bytes) == frame}")

        var delivered = false
        val constructor = ScreenshotConstructor { screenshot, stats, sessionId ->
            val file = File("target/example/screenshot.png").absoluteFile.apply { parentFile.mkdirs() }
            file.outputStream().use { screenshot.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $file, ${screenshot.bitmap.width}x${screenshot.bitmap.height}, session $sessionId, $stats")
            delivered = true
        }
        constructor.sessionId = "example-session"
        // takeScreenshot returns false while the worker is busy, so the loop retries until the
        // request is accepted.
        while (!constructor.takeScreenshot(listOf(root), frame)) Thread.sleep(10)
        // The screenshot arrives through the main looper, which only runs when idled.
        while (!delivered) shadowOf(Looper.getMainLooper()).idle()
    }

}
