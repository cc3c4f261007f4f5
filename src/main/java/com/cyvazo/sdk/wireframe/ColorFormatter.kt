/*
 * Formats a colour as lowercase #rrggbb and drops alpha, so 0x80000ABC gives #000abc.
 */
package com.cyvazo.sdk.wireframe

internal object ColorFormatter {

    fun format(color: Int): String = String.format("#%06x", color and 0xFFFFFF)

}
