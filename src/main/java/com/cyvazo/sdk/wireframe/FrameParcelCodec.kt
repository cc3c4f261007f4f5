/*
 * Serialises a Frame into a Parcel and back, field by field: each scene's header and windows, each
 * window's skeletons and view tree, and each view's fields, skeletons and subviews, recursively.
 * decode must read exactly the order and types that encode writes, so a field added, dropped or
 * moved has to change both sides. Fields the model declares non-null are read with !!, so bytes
 * holding a null there fail on decode.
 */
package com.cyvazo.sdk.wireframe

import android.graphics.Point
import android.graphics.Rect
import com.cyvazo.sdk.common.datatype.parcel.Parcel
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene.Window
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene.Window.View
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene.Window.View.Skeleton

// a null list or enum is written as -1
internal object FrameParcelCodec {

    fun encode(parcel: Parcel, frame: Frame): Parcel = parcel.apply {
        writeList(frame.scenes) { scene ->
            writeString(scene.id).writeLong(scene.time)
            // Enums travel as ordinals, so reordering an enum's constants changes what stored
            // bytes decode to; a null orientation is written as -1.
            writeRect(scene.rect).writeInt(scene.orientation?.ordinal ?: -1).writeInt(scene.type.ordinal)
            writeList(scene.windows) { window ->
                writeString(window.id).writeRect(window.rect).writeList(window.skeletons) { writeSkeleton(it) }
                writeList(window.subviews) { writeView(it) }.writeString(window.instanceId)
            }
        }
    }

    fun decode(parcel: Parcel): Frame = parcel.run {
        Frame(readList {
            // An ordinal beyond the enum's constants throws ArrayIndexOutOfBoundsException; a null
            // scene id or window list throws NullPointerException.
            Scene(readString()!!, readLong(), readRect(), readEnum(Scene.Orientation.values()), Scene.Type.values()[readInt()], readList {
                Window(readString(), readRect(), readList { readSkeleton() }, readList { readView() }, readString()!!)
            }!!)
        }!!)
    }

    private fun Parcel.writeView(view: View) {
        writeString(view.id).writeString(view.name).writeString(view.typename).writeRect(view.rect)
        // A presence flag comes before the offset, and its x and y are written only when it
        // exists.
        writeInt(view.type?.ordinal ?: -1).writeBoolean(view.hasFocus).writeBoolean(view.offset != null)
        view.offset?.let { writeInt(it.x).writeInt(it.y) }
        writeFloat(view.alpha).writeList(view.skeletons) { writeSkeleton(it) }
        writeList(view.foregroundSkeletons) { writeSkeleton(it) }.writeList(view.subviews) { writeView(it) }
        writeString(view.instanceId).writeBoolean(view.isSensitive).writeBoolean(view.isDrawDeterministic)
    }

    private fun Parcel.readView(): View = View(
        readString(), readString(), readString(), readRect(), readEnum(View.Type.values()), readBoolean(),
        if (readBoolean()) Point(readInt(), readInt()) else null, readFloat(), readList { readSkeleton() },
        readList { readSkeleton() }, readList { readView() }, readString()!!, readBoolean(), readBoolean()
    )

    private fun Parcel.writeSkeleton(skeleton: Skeleton) {
        writeInt(skeleton.type.ordinal).writeInt(skeleton.color).writeFloat(skeleton.alpha).writeInt(skeleton.radius)
        // Flags carries only a shadow, so it is written as that ordinal or -1 and decoded back
        // into Flags.
        writeRect(skeleton.rect).writeInt(skeleton.flags?.shadow?.ordinal ?: -1).writeBoolean(skeleton.isOccluding)
    }

    private fun Parcel.readSkeleton() = Skeleton(
        Skeleton.Type.values()[readInt()], readInt(), readFloat(), readInt(), readRect(),
        readEnum(Skeleton.Flags.Shadow.values())?.let { Skeleton.Flags(it) }, readBoolean()
    )

    /**
     * Four ints, 16 bytes: Rect(1, 2, 3, 4) is written as 1, 2, 3, 4.
     */
    private fun Parcel.writeRect(rect: Rect) = writeInt(rect.left).writeInt(rect.top).writeInt(rect.right).writeInt(rect.bottom)

    private fun Parcel.readRect() = Rect(readInt(), readInt(), readInt(), readInt())

    private fun <T> Parcel.readEnum(values: Array<T>): T? = readInt().let { if (it < 0) null else values[it] }

    /**
     * The size comes first, then the items: [a, b] writes 2, a, b; null writes -1; an empty list
     * writes 0 and reads back empty, not null.
     */
    private fun <T> Parcel.writeList(list: List<T>?, write: Parcel.(T) -> Unit) = apply {
        writeInt(list?.size ?: -1)
        list?.forEach { write(it) }
    }

    /**
     * Any negative size reads back as null.
     */
    private fun <T> Parcel.readList(read: Parcel.() -> T): List<T>? = readInt().let { size -> if (size < 0) null else List(size) { read() } }

}
