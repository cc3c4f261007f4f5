/*
 * Tests ComposeCanvas with real Compose content under Robolectric. A modified node is recorded
 * with its id, sensitivity and rect at its place. An embedded Android view is recorded with its
 * type name, instance id and bounds, and is still drawn. The same content draws normally on a
 * plain Canvas. Card is shared with Example.
 */
package com.cyvazo.sdk.wireframe.canvas.compose

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.viewinterop.AndroidView
import com.cyvazo.sdk.wireframe.ViewInstanceIdResolver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// a sensitive 40 x 30 card at (x, y) with a red circle, and room around it
@Composable
internal fun Card(x: Int, y: Int) = Layout({
    // A 40 x 30 node carrying the modifier with id card and sensitive true, painting a red circle
    // of diameter 30 centred in it.
    Layout({}, SmartlookModifier("card", true).drawBehind { drawCircle(androidx.compose.ui.graphics.Color.Red) }) { _, _ -> layout(40, 30) {} }
}) { measurables, constraints ->
    val card = measurables.single().measure(constraints.copy(minWidth = 0, minHeight = 0))
    layout(constraints.maxWidth, constraints.maxHeight) { card.place(x, y) }
}

@RunWith(RobolectricTestRunner::class)
class ComposeCanvasTest {

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private val textView = TextView(activity).apply { text = "secret" }

    private fun show(content: @Composable () -> Unit) = ComposeView(activity).apply {
        setContent(content)
        activity.setContentView(this)
        // Idles the main looper so that composition and layout run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun View.bitmap() = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    @Test
    fun capturesASensitiveNodeAtItsPlace() {
        val view = show { Card(10, 20) }
        val canvas = ComposeCanvas(view.bitmap())

        view.draw(canvas)

        val node = canvas.views.single()
        // 10 + 40 = 50 and 20 + 30 = 50 give the right and bottom edges.
        assertEquals(listOf("card", true, Rect(10, 20, 50, 50)), listOf(node.id, node.isSensitive, node.rect))
    }

    @Test
    fun capturesAndDrawsAnAndroidView() {
        textView.setBackgroundColor(Color.BLUE)
        textView.setContentSensitivity(View.CONTENT_SENSITIVITY_SENSITIVE)
        // A null modifier flag leaves sensitivity to the text view, which is set sensitive above.
        val view = show { AndroidView({ textView }, SmartlookModifier("embedded", null)) }
        val bitmap = view.bitmap()
        val canvas = ComposeCanvas(bitmap)

        view.draw(canvas)

        val node = canvas.views.single()
        assertEquals(
            listOf(TextView::class.java.name, ViewInstanceIdResolver.resolve(textView), Rect(0, 0, textView.width, textView.height), true),
            listOf(node.typename, node.instanceId, node.rect, node.isSensitive)
        )
        // Blue at (1, 1) shows the view was drawn, not only recorded.
        assertEquals(Color.BLUE, bitmap.getPixel(1, 1))
    }

    @Test
    fun drawsAsUsualOnAPlainCanvas() {
        val view = show { Card(10, 20) }
        val bitmap = view.bitmap()

        view.draw(Canvas(bitmap))

        // (30, 35) is the circle's centre, 10 + 20 and 20 + 15, so it is red; the card's corner
        // (10, 20) lies outside the circle, so it is transparent 0.
        assertEquals(listOf(Color.RED, 0), listOf(bitmap.getPixel(30, 35), bitmap.getPixel(10, 20)))
    }

}
