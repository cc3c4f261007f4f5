/*
 * The wireframe model: frames hold scenes, scenes hold windows, windows hold view trees, and views
 * and windows hold skeleton shapes. All the types are data classes, so equality is structural,
 * which the byte round-trip check in Example relies on. Rects are mutable android.graphics.Rect
 * instances, and ComposeCanvas widens a view's rect after creating it.
 */
package com.cyvazo.sdk.wireframe.model

import android.graphics.Point
import android.graphics.Rect

data class Wireframe(val frames: List<Frame>) {

    /**
     * Fixed at 2 and declared in the body, so equals, copy and toString leave it out.
     */
    val version: Int = 2

    data class Frame(val scenes: List<Scene>) {

        data class Scene(
            val id: String,
            val time: Long,
            val rect: Rect,
            val orientation: Orientation?,
            val type: Type,
            val windows: List<Window>
        ) {

            /**
             * The codec stores these enums by ordinal, so their declaration order is part of the
             * byte format.
             */
            enum class Orientation { PORTRAIT, PORTRAIT_REVERSED, LANDSCAPE, LANDSCAPE_REVERSED }

            enum class Type { DEVICE, MIRRORED, CONNECTED }

            data class Window(
                val id: String?,
                val rect: Rect,
                val skeletons: List<View.Skeleton>?,
                val subviews: List<View>?,
                val instanceId: String
            ) {

                data class View(
                    val id: String?,
                    val name: String?,
                    val typename: String?,
                    val rect: Rect,
                    val type: Type?,
                    val hasFocus: Boolean,
                    val offset: Point?,
                    val alpha: Float,
                    val skeletons: List<Skeleton>?,
                    val foregroundSkeletons: List<Skeleton>?,
                    val subviews: List<View>?,
                    val instanceId: String,
                    val isSensitive: Boolean,
                    val isDrawDeterministic: Boolean
                ) {

                    enum class Type {
                        TEXT, IMAGE, AREA, DIMMING, VISUAL_EFFECT, WEB_VIEW, MAP, TAP_BAR, POPOVER, DATE_PICKER,
                        TIME_PICKER, PROGRESS, SPINNING_WHEEL, VIDEO, SURFACE, BUTTON, SPINNER, AD, CHIP
                    }

                    data class Skeleton(
                        val type: Type,
                        val color: Int,
                        val alpha: Float,
                        val radius: Int,
                        val rect: Rect,
                        val flags: Flags?,
                        val isOccluding: Boolean
                    ) {

                        enum class Type { GENERAL, TEXT }

                        data class Flags(val shadow: Shadow) {

                            enum class Shadow { LIGHT, DARK }

                        }

                    }

                }

            }

        }

        /**
         * Empty, so extensions such as Frame.fromByteArray can be called on the class.
         */
        companion object

    }

    companion object

}
