/*
 * A Compose draw modifier that carries an id and a sensitivity flag and reports itself to a
 * ComposeCanvas by reading named internal fields. When the node hosts an Android view, that view
 * goes to the canvas. Otherwise the canvas gets the modifier, the node name and the size, then the
 * content is drawn and endDraw is called. On any other canvas it only draws the content.
 */
package com.cyvazo.sdk.wireframe.canvas.compose

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.draw.DrawModifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import com.cyvazo.sdk.common.utils.extensions.get
import com.cyvazo.sdk.common.utils.extensions.toKClass

@SuppressLint("ModifierNodeInspectorInfo")
internal data class SmartlookModifier(
    val id: String?,
    val isSensitive: Boolean?
) : DrawModifier {

    override fun ContentDrawScope.draw() {
        // Walks the chain canvasDrawScope, drawParams, canvas, internalCanvas. A null link or a
        // missing field gives null, which leads to the plain drawContent path.
        val canvas = try {
            get<Any?>("canvasDrawScope")
                ?.get<Any?>("drawParams")
                ?.get<Any?>("canvas")
                ?.get<Canvas>("internalCanvas")
        } catch (e: NoSuchFieldException) {
            null
        }
        if (canvas is ComposeCanvas) {
            val androidViewHolderView = try {
                val onDraw = get<Any?>("drawEntity")
                    ?.nextDrawEntity()
                    ?.get<Any?>("modifier")
                    ?.get<Any?>("onDraw")

                // Only an onDraw of the AndroidViewHolder inner class counts. Its outer instance,
                // read from this$0, is a ViewGroup, and its first child is taken as the hosted
                // view.
                if (onDraw != null && onDraw::class == androidViewHolderClass) {
                    onDraw.get<ViewGroup>("this\$0").getChildAt(0)
                } else {
                    null
                }
            } catch (e: NoSuchFieldException) {
                null
            }
            if (androidViewHolderView != null) {
                canvas.drawAndroidView(androidViewHolderView, this@SmartlookModifier)
            } else {
                val drawEntityName = try {
                    get<Any?>("drawEntity")?.toString()
                } catch (e: NoSuchFieldException) {
                    null
                }
                // "_unknown" stands in when the draw entity cannot be read.
                canvas.drawModifier(this@SmartlookModifier, drawEntityName ?: "_unknown", size)
                // drawContent sits between drawModifier and endDraw, so the content is drawn while
                // the two canvas calls bracket it.
                drawContent()
                canvas.endDraw()
            }
        } else {
            drawContent()
        }
    }

    companion object {

        /**
         * Resolved once from the class name, then compared by KClass against onDraw's class.
         */
        private val androidViewHolderClass = "androidx.compose.ui.viewinterop.AndroidViewHolder\$layoutNode\$1\$coreModifier\$1".toKClass()

    }
}

// Compose 1.1 splits a node's draw entities among its wrappers: the next one may head an inner wrapper's list
private fun Any.nextDrawEntity(): Any? {
    // A direct next entity wins. Otherwise the search goes down the wrapped chain from
    // layoutNodeWrapper and returns the first non-null drawEntityHead, or null when the chain
    // ends.
    get<Any?>("next")?.let { return it }
    var wrapper = get<Any>("layoutNodeWrapper")
    while (true) {
        wrapper = wrapper.get<Any?>("wrapped") ?: return null
        wrapper.get<Any?>("drawEntityHead")?.let { return it }
    }
}
