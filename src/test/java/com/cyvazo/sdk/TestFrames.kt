/*
 * Builds wireframe frames for tests. frameOf(rect, windows) wraps the windows in one portrait
 * device scene. frameOf(root) walks a real view tree into one window whose views carry screen
 * rects, type names and the resolver's instance ids, with a predicate choosing which views are
 * sensitive.
 */
package com.cyvazo.sdk

import android.graphics.Rect
import android.view.ViewGroup
import com.cyvazo.sdk.recorder.isSensitive
import com.cyvazo.sdk.wireframe.ViewInstanceIdResolver
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene.Window
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene.Window.View

/**
 * Fills the remaining View fields with fixed defaults: no name, type, offset or foreground
 * skeletons, no focus, and alpha 1.
 */
internal fun wireView(
    instanceId: String,
    rect: Rect,
    isSensitive: Boolean = false,
    subviews: List<View>? = null,
    skeletons: List<View.Skeleton>? = null,
    id: String? = null,
    typename: String? = null,
    isDrawDeterministic: Boolean = true
) = View(id, null, typename, rect, null, false, null, 1f, skeletons, null, subviews, instanceId, isSensitive, isDrawDeterministic)

internal fun frameOf(rect: Rect, vararg windows: Window, time: Long = 0, id: String = "scene") =
    Frame(listOf(Scene(id, time, rect, Scene.Orientation.PORTRAIT, Scene.Type.DEVICE, windows.toList())))

/**
 * A view at (0, 60) on screen that is 64 x 40 gives Rect(0, 60, 64, 100).
 */
internal fun android.view.View.screenRect() = IntArray(2).also { getLocationOnScreen(it) }.let { Rect(it[0], it[1], it[0] + width, it[1] + height) }

// the frame of a view tree's window, as the SDK's wireframe builder describes it; extra views go under their view
internal fun frameOf(
    root: android.view.View,
    sensitive: (android.view.View) -> Boolean = { it.isSensitive() },
    extra: Map<android.view.View, List<View>> = emptyMap()
): Frame {
    fun describe(view: android.view.View): View = wireView(
        ViewInstanceIdResolver.resolve(view), view.screenRect(), sensitive(view),
        (view as? ViewGroup)?.let { group -> List(group.childCount) { describe(group.getChildAt(it)) } }.orEmpty() + extra[view].orEmpty(),
        typename = view.javaClass.name
    )
    return frameOf(root.screenRect(), Window("window", root.screenRect(), null, listOf(describe(root)), ViewInstanceIdResolver.resolve(root)))
}
