/*
 * Lets += add one element to any mutable collection.
 */
package com.cyvazo.sdk.common.utils.extensions

internal operator fun <T> MutableCollection<T>.plusAssign(element: T) {
    add(element)
}
