/*
 * Queries, builds, trims and serializes wireframe frames. A frame holds scenes, a scene holds
 * windows, and a window holds nested view trees with skeleton rectangles. Lookups walk each
 * scene's windows in order, then each window's view tree depth-first with parents before children.
 * They either return the first match or append every match to a caller-supplied list. For
 * sensitive views, one Region per window is reset, set to the view's rect, cut by occluding
 * skeletons met later in the walk, and clipped to ancestor and window rects. Frames convert to
 * JSON with default values left out, and to or from bytes behind a leading format version.
 */
package com.cyvazo.sdk.wireframe.extension

import android.graphics.Rect
import android.view.View
import com.cyvazo.sdk.common.datatype.Region
import com.cyvazo.sdk.common.datatype.parcel.Parcel
import com.cyvazo.sdk.wireframe.ColorFormatter
import com.cyvazo.sdk.wireframe.FrameParcelCodec
import com.cyvazo.sdk.wireframe.ViewInstanceIdResolver
import com.cyvazo.sdk.wireframe.model.Wireframe
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedList
import kotlin.reflect.KClass

/**
 * Starts from an empty Rect, so the first union takes the first scene's rect; scenes (0,0,100,100)
 * and (50,50,200,150) give (0,0,200,150), and no scenes give an empty rect.
 */
internal val Wireframe.Frame.rect: Rect get() = scenes.fold(Rect()) { acc, scene -> acc.apply { union(scene.rect) } }

/**
 * Matches by the resolved instance id, not by object identity; a window without subviews gives
 * null.
 */
internal fun Wireframe.Frame.Scene.Window.findViewByInstance(view: View): Wireframe.Frame.Scene.Window.View? =
    subviews?.findViewInTree(ViewInstanceIdResolver.resolve(view))

/**
 * Returns the first match in scene order, then window order, so a view present in several windows
 * resolves to the earliest one.
 */
internal fun Wireframe.Frame.findViewByInstance(view: View): Wireframe.Frame.Scene.Window.View? {
    scenes.forEach {
        it.windows.forEach { window ->
            window.findViewByInstance(view)?.let { return it }
        }
    }
    return null
}

/**
 * Compares only the windows' own instance ids; views inside the windows are not searched.
 */
internal fun Wireframe.Frame.findWindow(view: View): Wireframe.Frame.Scene.Window? {
    val instanceId = ViewInstanceIdResolver.resolve(view)
    scenes.forEach {
        it.windows.forEach { window ->
            if (window.instanceId == instanceId) return window
        }
    }
    return null
}

/**
 * Matches the exact Java class name stored as typename, so subclasses of clazz are not found;
 * passing a list appends to it instead of creating one.
 */
internal fun <T : View> Wireframe.Frame.Scene.Window.findViewsByClass(
    clazz: KClass<T>,
    result: MutableList<Wireframe.Frame.Scene.Window.View> = ArrayList()
): List<Wireframe.Frame.Scene.Window.View> = result.apply {
    subviews?.collectViewsByTypename(clazz.java.name, this)
}

/**
 * Shares one result list across every window, so matches from all scenes end up in a single list
 * in walk order.
 */
internal fun <T : View> Wireframe.Frame.findViewsByClass(
    clazz: KClass<T>,
    result: MutableList<Wireframe.Frame.Scene.Window.View> = ArrayList()
): List<Wireframe.Frame.Scene.Window.View> = result.apply {
    scenes.forEach { scene ->
        scene.windows.forEach { window -> window.findViewsByClass(clazz, this) }
    }
}

/**
 * Every view whose id equals viewId is collected, including nested ones under an already matched
 * view.
 */
internal fun Wireframe.Frame.Scene.Window.findViewsById(
    viewId: String,
    result: MutableList<Wireframe.Frame.Scene.Window.View> = ArrayList()
): List<Wireframe.Frame.Scene.Window.View> = result.apply {
    subviews?.collectViewsById(viewId, this)
}

internal fun Wireframe.Frame.findViewsById(
    viewId: String,
    result: MutableList<Wireframe.Frame.Scene.Window.View> = ArrayList()
): List<Wireframe.Frame.Scene.Window.View> = result.apply {
    scenes.forEach { scene ->
        scene.windows.forEach { window -> window.findViewsById(viewId, this) }
    }
}

/**
 * Keys are instance ids, so two sensitive views sharing an id keep only the rects of the later
 * one; a window without subviews gives an empty map.
 */
internal fun Wireframe.Frame.Scene.Window.calcSensitiveViewsVisibleRects(): Map<String, List<Rect>> {
    val result = HashMap<String, List<Rect>>()
    if (subviews == null) return result
    // a single region is reused for every sensitive view
    val region = Region()
    subviews.forEach {
        it.forEachView { view ->
            if (view.isSensitive) {
                // The rects are copied with toList because the same region is reset and refilled
                // for the next sensitive view.
                result[view.instanceId] = calcSensitiveViewsVisibleRects(view, region).toList()
            }
        }
    }
    return result
}

/**
 * The window rect is applied last, so parts of a view lying outside its window are dropped.
 */
private fun Wireframe.Frame.Scene.Window.calcSensitiveViewsVisibleRects(
    view: Wireframe.Frame.Scene.Window.View,
    region: Region
): List<Rect> {
    val subviews = subviews ?: return emptyList()
    region.reset()
    // After this walk the region holds the view's rect minus later occluding skeletons, clipped to
    // each ancestor's rect.
    subviews.clipRegionToViewTree(view.instanceId, region)
    region.clip(rect)
    return region.result
}

/**
 * Checks every view without stopping early; true when no view reports a non-deterministic draw,
 * including when there are no subviews.
 */
internal fun Wireframe.Frame.Scene.Window.isDrawDeterministic(): Boolean {
    var result = true
    subviews?.forEach {
        it.forEachView { view ->
            if (!view.isDrawDeterministic) {
                result = false
            }
        }
    }
    return result
}

/**
 * Builds one DEVICE scene with empty ids and no orientation, holding a single window that spans
 * rect. The window's only content is one skeleton that spans rect, with a fixed colour.
 */
fun Wireframe.Frame.Companion.createEmpty(rect: Rect, time: Long) = Wireframe.Frame(
    listOf(
        Wireframe.Frame.Scene(
            id = "",
            time = time,
            rect = rect,
            orientation = null,
            type = Wireframe.Frame.Scene.Type.DEVICE,
            windows = listOf(
                Wireframe.Frame.Scene.Window(
                    "",
                    rect,
                    listOf(
                        Wireframe.Frame.Scene.Window.View.Skeleton(
                            Wireframe.Frame.Scene.Window.View.Skeleton.Type.GENERAL,
                            -8616297,
                            1f,
                            0,
                            rect,
                            null,
                            true
                        )
                    ),
                    null,
                    ""
                )
            )
        )
    )
)

fun Wireframe.Companion.createEmpty(rect: Rect, time: Long) = Wireframe(
    listOf(Wireframe.Frame.createEmpty(rect, time))
)

/**
 * Keeps frames whose first scene time lies in startTime..endTime, rebased so startTime becomes 0,
 * and keeps only that first scene. The takeWhile stops at the first scene past endTime, so frames
 * must be ordered by time. Example: times 100, 250, 400 with range 200..500 give 50 and 200. With
 * exactEnds, a copy of the scene at 100 is added at 0 and a copy of the scene at 400 is added at
 * 300.
 */
fun Wireframe.Companion.create(
    frames: List<Wireframe.Frame>,
    startTime: Long = 0,
    endTime: Long = Long.MAX_VALUE,
    exactEnds: Boolean = true
): Wireframe {
    // Any frame without scenes makes first() throw in the steps below.
    require(startTime <= endTime) { "Argument startTime can not be higher than endTime" }
    val result = frames.asSequence()
        .map { it.scenes.first() to it }
        .filter { (scene, _) -> scene.time >= startTime }
        .takeWhile { (scene, _) -> scene.time <= endTime }
        .map { (scene, _) ->
            val shiftedScene = scene.copy(
                time = scene.time - startTime
            )
            Wireframe.Frame(listOf(shiftedScene))
        }
        .toCollection(LinkedList())

    // no frame inside the range: fall back to the last frame at or before startTime
    if (result.isEmpty()) {
        // Only the latest frame at or before startTime is used, so the result is a single frame at
        // time 0; with none, the result stays empty.
        frames.lastOrNull { it.scenes.first().time <= startTime }?.scenes?.first()
            ?.let {
                val shiftedScene = it.copy(time = 0)
                val shiftedFrame = Wireframe.Frame(listOf(shiftedScene))
                result.addFirst(shiftedFrame)
            }
    }

    if (exactEnds && result.isNotEmpty()) {
        val firstScene = result.first().scenes.first()
        val lastScene = result.last().scenes.first()

        // The start frame is the latest one at or before startTime, or the first kept scene when
        // no earlier frame exists.
        if (firstScene.time != 0L) {
            val sceneAtStart = frames.lastOrNull { it.scenes.first().time <= startTime }
                ?.scenes?.first()

            val sourceScene = sceneAtStart ?: firstScene
            val shiftedScene = sourceScene.copy(time = 0)
            val shiftedFrame = Wireframe.Frame(listOf(shiftedScene))
            result.addFirst(shiftedFrame)
        }

        // With the default endTime of Long.MAX_VALUE this appends a copy of the last scene at
        // Long.MAX_VALUE minus startTime.
        if (lastScene.time != endTime - startTime) {
            val shiftedScene = lastScene.copy(time = endTime - startTime)
            val shiftedFrame = Wireframe.Frame(listOf(shiftedScene))
            result.addLast(shiftedFrame)
        }
    }

    return Wireframe(result)
}

/**
 * Pre-order walk, so a matching parent is added before its matching descendants.
 */
private fun List<Wireframe.Frame.Scene.Window.View>.collectViewsByTypename(
    typename: String,
    result: MutableList<Wireframe.Frame.Scene.Window.View>
) {
    forEach { view ->
        if (view.typename == typename) {
            result.add(view)
        }
        view.subviews?.collectViewsByTypename(typename, result)
    }
}

private fun List<Wireframe.Frame.Scene.Window.View>.collectViewsById(
    id: String,
    result: MutableList<Wireframe.Frame.Scene.Window.View>
) {
    forEach { view ->
        if (view.id == id) {
            result.add(view)
        }
        view.subviews?.collectViewsById(id, result)
    }
}

/**
 * Children of a matching view are not searched, and the first match in pre-order wins.
 */
private fun List<Wireframe.Frame.Scene.Window.View>.findViewInTree(instanceId: String): Wireframe.Frame.Scene.Window.View? {
    for (view in this) {
        if (view.instanceId == instanceId) {
            return view
        } else {
            view.subviews?.findViewInTree(instanceId)?.let { return it }
        }
    }
    return null
}

/**
 * Returns true when the target is in this list or below it. After the target adds its rect,
 * occluding skeletons of views visited later in the walk cut it out. Example: target A
 * (0,0,100,100) followed by sibling B with an occluding skeleton (50,0,100,100) leaves
 * (0,0,50,100).
 */
private fun List<Wireframe.Frame.Scene.Window.View>.clipRegionToViewTree(instanceId: String, region: Region): Boolean {
    var clip = false
    for (view in this) {
        view.skeletons?.let { skeletons ->
            if (region.hasArea()) {
                skeletons.forEach { if (it.isOccluding) region.clipOut(it.rect) }
            }
        }

        view.foregroundSkeletons?.let { skeletons ->
            if (region.hasArea()) {
                skeletons.forEach { if (it.isOccluding) region.clipOut(it.rect) }
            }
        }

        // The target's own subviews are not walked, so its children never occlude it.
        if (view.instanceId == instanceId) {
            region.addArea(view.rect)
            clip = true
        } else if (view.subviews?.clipRegionToViewTree(instanceId, region) == true) {
            // The target lies below this view, so the region is limited to this ancestor's bounds.
            region.clip(view.rect)
            clip = true
        }
    }

    return clip
}

internal fun Wireframe.Frame.Companion.fromByteArray(bytes: ByteArray): Wireframe.Frame? {
    val parcel = Parcel(bytes)
    val version = parcel.readInt()
    // Only format version 2 is read, the same number toByteArray writes first.
    if (version != 2) {
        // mismatch in format version
        return null
    }
    return FrameParcelCodec.decode(parcel)
}

/**
 * Writes size instead of right and bottom: Rect(10,20,110,70) becomes x 10, y 20, w 100, h 50.
 */
private fun Rect.toJSONObject(): JSONObject = JSONObject()
    .put("x", left)
    .put("y", top)
    .put("w", width())
    .put("h", height())

// an empty list is written as null
private fun <T> List<T>.toJSONArray(fn: (T) -> JSONObject): JSONArray? =
    map(fn).let { if (it.isEmpty()) null else JSONArray(it) }

private fun Wireframe.Frame.Scene.Window.toJSONObject(): JSONObject = JSONObject()
    .put("id", id)
    .put("rect", rect.toJSONObject())
    .put("skeletons", skeletons?.toJSONArray { it.toJSONObject() })
    .put("subviews", subviews?.toJSONArray { it.toJSONObject() })

/**
 * Null values remove the key in org.json, so absent type, focus false, alpha 1 and empty lists are
 * left out of the output.
 */
private fun Wireframe.Frame.Scene.Window.View.toJSONObject(): JSONObject = JSONObject()
    .put("id", id)
    .put("name", name)
    .put("typename", typename)
    .put("rect", rect.toJSONObject())
    .put("type", when (type) {
        // These numeric codes are the output format; renumbering them changes what readers of the
        // JSON receive.
        null -> null
        Wireframe.Frame.Scene.Window.View.Type.TEXT -> 1
        Wireframe.Frame.Scene.Window.View.Type.IMAGE -> 2
        Wireframe.Frame.Scene.Window.View.Type.AREA -> 3
        Wireframe.Frame.Scene.Window.View.Type.DIMMING -> 4
        Wireframe.Frame.Scene.Window.View.Type.VISUAL_EFFECT -> 5
        Wireframe.Frame.Scene.Window.View.Type.WEB_VIEW -> 6
        Wireframe.Frame.Scene.Window.View.Type.MAP -> 7
        Wireframe.Frame.Scene.Window.View.Type.TAP_BAR -> 8
        Wireframe.Frame.Scene.Window.View.Type.POPOVER -> 9
        Wireframe.Frame.Scene.Window.View.Type.DATE_PICKER -> 10
        Wireframe.Frame.Scene.Window.View.Type.TIME_PICKER -> 11
        Wireframe.Frame.Scene.Window.View.Type.PROGRESS -> 12
        Wireframe.Frame.Scene.Window.View.Type.SPINNING_WHEEL -> 13
        Wireframe.Frame.Scene.Window.View.Type.VIDEO -> 14
        Wireframe.Frame.Scene.Window.View.Type.SURFACE -> 15
        Wireframe.Frame.Scene.Window.View.Type.BUTTON -> 16
        Wireframe.Frame.Scene.Window.View.Type.SPINNER -> 17
        Wireframe.Frame.Scene.Window.View.Type.AD -> 18
        Wireframe.Frame.Scene.Window.View.Type.CHIP -> 19
    })
    .put("focus", hasFocus.takeIf { it })
    .put("offset", offset?.let { JSONObject().put("x", it.x).put("y", it.y) })
    .put("alpha", alpha.takeIf { it != 1f })
    .put("skeletons", skeletons?.toJSONArray { it.toJSONObject() })
    .put("foregroundSkeletons", foregroundSkeletons?.toJSONArray { it.toJSONObject() })
    .put("subviews", subviews?.toJSONArray { it.toJSONObject() })

/**
 * GENERAL type, alpha 1 and radius 0 are omitted, so readers must treat a missing key as that
 * default.
 */
private fun Wireframe.Frame.Scene.Window.View.Skeleton.toJSONObject(): JSONObject = JSONObject()
    .put("type", when (type) {
        Wireframe.Frame.Scene.Window.View.Skeleton.Type.GENERAL -> null
        Wireframe.Frame.Scene.Window.View.Skeleton.Type.TEXT -> "text"
    })
    .put("color", ColorFormatter.format(color))
    .put("alpha", alpha.takeIf { it != 1f })
    .put("radius", radius.takeIf { it != 0 })
    .put("rect", rect.toJSONObject())
    .put("flags", flags?.let {
        JSONObject().put("shadow", when (it.shadow) {
            Wireframe.Frame.Scene.Window.View.Skeleton.Flags.Shadow.LIGHT -> "light"
            Wireframe.Frame.Scene.Window.View.Skeleton.Flags.Shadow.DARK -> "dark"
        })
    })

/**
 * Calls back on this view before its subviews, recursively, so callbacks run in pre-order.
 */
private fun Wireframe.Frame.Scene.Window.View.forEachView(callback: (Wireframe.Frame.Scene.Window.View) -> Unit) {
    callback(this)
    subviews?.forEach { it.forEachView(callback) }
}

internal fun Wireframe.Frame.Scene.toJSONObject(): JSONObject = JSONObject()
    .put("id", id)
    .put("time", time)
    .put("rect", rect.toJSONObject())
    .put("orientation", when (orientation) {
        null -> null
        Wireframe.Frame.Scene.Orientation.PORTRAIT -> 0
        Wireframe.Frame.Scene.Orientation.PORTRAIT_REVERSED -> 1
        Wireframe.Frame.Scene.Orientation.LANDSCAPE -> 2
        Wireframe.Frame.Scene.Orientation.LANDSCAPE_REVERSED -> 3
    })
    .put("type", when (type) {
        Wireframe.Frame.Scene.Type.DEVICE -> 0
        Wireframe.Frame.Scene.Type.MIRRORED -> 1
        Wireframe.Frame.Scene.Type.CONNECTED -> 2
    })
    .put("windows", windows.toJSONArray { it.toJSONObject() })

/**
 * The callback does nothing, so the walk only reads each view's subviews; the same window is
 * returned.
 */
internal fun Wireframe.Frame.Scene.Window.waitUntilFinish(): Wireframe.Frame.Scene.Window {
    // visits every view of the tree
    subviews?.forEach {
        it.forEachView { }
    }
    return this
}

internal fun Wireframe.Frame.toJSONObject(): JSONObject = JSONObject()
    .put("scenes", scenes.toJSONArray { it.toJSONObject() })

internal fun Wireframe.toJSONObject(): JSONObject = JSONObject()
    .put("version", version)
    .put("frames", frames.toJSONArray { it.toJSONObject() })

/**
 * Compares only the first scene of each frame and ignores ids and times; a frame without scenes
 * never counts as the same.
 */
internal fun Wireframe.Frame.isSame(frame: Wireframe.Frame): Boolean {
    val scene1 = scenes.firstOrNull() ?: return false
    val scene2 = frame.scenes.firstOrNull() ?: return false
    return scene1.rect == scene2.rect
            && scene1.type == scene2.type
            && scene1.orientation == scene2.orientation
            && scene1.windows == scene2.windows
}

/**
 * Writes the format version before the encoded frame, matching the check in fromByteArray.
 */
internal fun Wireframe.Frame.toByteArray(): ByteArray =
    Parcel(32768).writeInt(2)
        .let { FrameParcelCodec.encode(it, this) }.toByteArray()
