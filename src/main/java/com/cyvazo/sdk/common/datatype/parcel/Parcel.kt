/*
 * A binary reader and writer over java.io data streams: an instance built from bytes only reads
 * them, and one built from a capacity only writes. Reads must follow the exact order and types of
 * the writes, and a read past the end throws EOFException. Write calls return the parcel, so they
 * chain.
 */
package com.cyvazo.sdk.common.datatype.parcel

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

// reads the bytes it is given, or writes into a buffer that grows past its first capacity
internal class Parcel private constructor(bytes: ByteArray, capacity: Int) {

    constructor(bytes: ByteArray) : this(bytes, 0)

    constructor(capacity: Int) : this(ByteArray(0), capacity)

    private val input = DataInputStream(bytes.inputStream())

    private val buffer = ByteArrayOutputStream(capacity)

    private val output = DataOutputStream(buffer)

    fun writeInt(value: Int) = apply { output.writeInt(value) }

    fun readInt() = input.readInt()

    fun writeLong(value: Long) = apply { output.writeLong(value) }

    fun readLong() = input.readLong()

    fun writeFloat(value: Float) = apply { output.writeFloat(value) }

    fun readFloat() = input.readFloat()

    fun writeBoolean(value: Boolean) = apply { output.writeBoolean(value) }

    fun readBoolean() = input.readBoolean()

    /**
     * A presence flag comes before the text, so null costs one byte and "ab" costs 1 + 2 + 2 = 5
     * (flag, length, bytes); writeUTF throws for text whose encoding exceeds 65535 bytes.
     */
    fun writeString(value: String?) = apply {
        output.writeBoolean(value != null)
        value?.let { output.writeUTF(it) }
    }

    fun readString(): String? = if (input.readBoolean()) input.readUTF() else null

    fun toByteArray(): ByteArray = buffer.toByteArray()

}
