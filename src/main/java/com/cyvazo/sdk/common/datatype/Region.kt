/*
 * Wraps an android.graphics.Region so an area can be built from rectangles by union, intersection
 * and subtraction, then read back as a list of non-overlapping rectangles; reset empties it for
 * reuse.
 */
package com.cyvazo.sdk.common.datatype

import android.graphics.Rect
import android.graphics.RegionIterator

internal class Region {

    private val region = android.graphics.Region()

    val result: List<Rect>
        get() {
            val rects = ArrayList<Rect>()
            val iterator = RegionIterator(region)
            val rect = Rect()
            while (iterator.next(rect)) {
                // Copied because the iterator fills the same rect on every step.
                rects += Rect(rect)
            }
            return rects
        }

    fun reset() = region.setEmpty()

    fun addArea(rect: Rect) = region.union(rect)

    fun clip(rect: Rect) = region.op(rect, android.graphics.Region.Op.INTERSECT)

    fun clipOut(rect: Rect) = region.op(rect, android.graphics.Region.Op.DIFFERENCE)

    fun hasArea() = !region.isEmpty

}
