/*
 * Unit tests, run under Robolectric, for wireframe helpers: view and window lookup, visible rects
 * of sensitive views, draw determinism, time-range cutting, JSON output, byte round trips and
 * frame sameness. Each test builds small wireframes with the shared wireView and frameOf builders
 * and the local cover and window helpers, then checks one behaviour.
 */
package com.cyvazo.sdk.wireframe.extension

import android.graphics.Point
import android.graphics.Rect
import android.widget.TextView
import com.cyvazo.sdk.frameOf
import com.cyvazo.sdk.wireView
import com.cyvazo.sdk.wireframe.ViewInstanceIdResolver
import com.cyvazo.sdk.wireframe.model.Wireframe
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene.Window
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene.Window.View.Skeleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WireframeExtTest {

    /**
     * Builds one GENERAL skeleton over rect, so a view can hide what lies under it; passing
     * isOccluding = false gives a skeleton that must not hide anything.
     */
    private fun cover(rect: Rect, isOccluding: Boolean = true) = listOf(Skeleton(Skeleton.Type.GENERAL, 0, 1f, 0, rect, null, isOccluding))

    /**
     * Every window gets id "w" and a 100 by 100 rect; only the instance id and subviews vary.
     */
    private fun window(vararg subviews: Window.View, instanceId: String = "w") = Window("w", Rect(0, 0, 100, 100), null, subviews.toList(), instanceId)

    @Test
    fun findsViewsAndWindows() {
        val text = TextView(RuntimeEnvironment.getApplication())
        val title = wireView(ViewInstanceIdResolver.resolve(text), Rect(), id = "title", typename = TextView::class.java.name)
        val window = window(wireView("box", Rect(), subviews = listOf(title)), instanceId = "other")
        // Joins scenes from two frames, so the frame rect must be the union of (0,0,100,100) and
        // (100,0,200,50).
        val frame = Wireframe.Frame(frameOf(Rect(0, 0, 100, 100), window).scenes + frameOf(Rect(100, 0, 200, 50)).scenes)

        assertEquals(Rect(0, 0, 200, 100), frame.rect)
        assertSame(title, frame.findViewByInstance(text))
        // Expected null: the text view is nested inside a window whose instance id is "other".
        assertNull(frame.findWindow(text))
        assertEquals(listOf(title), frame.findViewsByClass(TextView::class))
        assertEquals(listOf(title), frame.findViewsById("title"))
    }

    @Test
    fun sensitiveRectsLoseWhatLaterViewsCoverAndStayInParentAndWindow() {
        val rects = window(
            wireView("before", Rect(), skeletons = cover(Rect(0, 0, 100, 30))),
            wireView("parent", Rect(0, 0, 60, 100), subviews = listOf(wireView("secret", Rect(20, 20, 80, 60), isSensitive = true))),
            wireView("after", Rect(), skeletons = cover(Rect(0, 50, 100, 100))),
            wireView("edge", Rect(90, 90, 120, 120), isSensitive = true),
            wireView("glass", Rect(), skeletons = cover(Rect(0, 0, 100, 100), isOccluding = false))
        ).calcSensitiveViewsVisibleRects()

        // Secret (20,20,80,60) is first clipped by its parent to (20,20,60,60), then "after",
        // drawn later, removes y 50 and below, leaving (20,20,60,50). "before" is drawn earlier
        // and "glass" does not occlude, so neither cuts anything. Edge is clipped by the window to
        // (90,90,100,100).
        assertEquals(mapOf("secret" to listOf(Rect(20, 20, 60, 50)), "edge" to listOf(Rect(90, 90, 100, 100))), rects)
    }

    @Test
    fun drawIsDeterministicOnlyWhenEveryViewIs() {
        // A nested view that is not deterministic must make the whole window report false.
        assertTrue(window(wireView("a", Rect(), subviews = listOf(wireView("b", Rect())))).waitUntilFinish().isDrawDeterministic())
        assertFalse(window(wireView("a", Rect(), subviews = listOf(wireView("b", Rect(), isDrawDeterministic = false)))).isDrawDeterministic())
    }

    @Test
    fun createShiftsTheRangeToZeroWithItsExactEnds() {
        val frames = listOf(100L, 200L, 300L).map { frameOf(Rect(), time = it, id = "s$it") }
        val times = { it: Wireframe -> it.frames.map { frame -> frame.scenes.single().let { it.id to it.time } } }

        // Range 150..250 shifts by 150: s100 is still shown at 0, s200 starts at 50, and s200 is
        // repeated at the exact end, 100.
        assertEquals(listOf("s100" to 0L, "s200" to 50L, "s200" to 100L), times(Wireframe.create(frames, 150, 250)))
        assertEquals(listOf("s100" to 0L, "s200" to 100L, "s300" to 200L), times(Wireframe.create(frames, 100, 300, false)))
        // Both ends fall between s200 and s300, so s200 fills the range at 0 and at 10.
        assertEquals(listOf("s200" to 0L, "s200" to 10L), times(Wireframe.create(frames, 250, 260)))
        // A range before the first frame gives no frames here.
        assertEquals(emptyList<Any>(), times(Wireframe.create(frames, 10, 20, false)))
        // A start after the end must be rejected.
        assertThrows(IllegalArgumentException::class.java) { Wireframe.create(frames, 5, 1) }
    }

    @Test
    fun writesJson() {
        val view = wireView("t", Rect(1, 2, 11, 22), id = "title").copy(type = Window.View.Type.TEXT, hasFocus = true)
        val json = Wireframe(listOf(Wireframe.Frame.createEmpty(Rect(0, 0, 1, 2), 5), frameOf(Rect(), window(view)))).toJSONObject().toString()

        // Rects are written as x, y, width and height, and the document starts with version 2.
        assertTrue(json.startsWith("""{"version":2,"frames":[{"scenes":[{"id":"","time":5,"rect":{"x":0,"y":0,"w":1,"h":2},"type":0,"""))
        assertTrue(json.contains(""""skeletons":[{"color":"#7c8697","rect""""))
        // Rect(1,2,11,22) must be written with w 10 and h 20.
        assertTrue(json.contains(""""subviews":[{"id":"title","rect":{"x":1,"y":2,"w":10,"h":20},"type":1,"focus":true}]"""))
    }

    @Test
    fun bytesGiveTheSameFrameBackButNotForAnotherVersion() {
        // Sets every optional field, so the round trip covers each one.
        val full = wireView("full", Rect(1, 2, 3, 4), true, emptyList(), id = "id", typename = "type").copy(
            name = "name", type = Window.View.Type.CHIP, hasFocus = true, offset = Point(5, -6), alpha = 0.25f, isDrawDeterministic = false,
            foregroundSkeletons = cover(Rect(1, 1, 2, 2)).map { it.copy(type = Skeleton.Type.TEXT, flags = Skeleton.Flags(Skeleton.Flags.Shadow.DARK)) }
        )
        // more than the parcel's first 32 KB
        val frame = frameOf(Rect(0, 0, 9, 9), window(full, *Array(2000) { wireView("$it", Rect(it, 0, 0, 0)) }))
        val bytes = frame.toByteArray()

        // Decoding must give back an equal frame.
        assertEquals(frame, Wireframe.Frame.fromByteArray(bytes))
        // Altering byte 3 of the bytes must make decoding return null instead of a frame.
        bytes[3] = 3
        assertNull(Wireframe.Frame.fromByteArray(bytes))
    }

    @Test
    fun sameFrameHasTheSamePlaceAndWindowsAtAnyTime() {
        // The two frames differ only in time, and isSame must ignore it.
        val frame = frameOf(Rect(0, 0, 10, 10), window(wireView("a", Rect())), time = 1)

        assertTrue(frame.isSame(frameOf(Rect(0, 0, 10, 10), window(wireView("a", Rect())), time = 2)))
        assertFalse(frame.isSame(frameOf(Rect(0, 0, 10, 10), window(wireView("b", Rect())))))
    }

}
