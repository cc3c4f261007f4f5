/*
 * Removes and returns the first remaining element that matches, or returns null if none does; the
 * iterator stops just after that element.
 */
package com.cyvazo.sdk.recorder

fun <E> MutableIterator<E>.removeFirstMatching(predicate: (E) -> Boolean): E? {
    while (this.hasNext()) {
        next().also {
            if (predicate(it)) {
                remove()
                return it
            }
        }
    }
    return null
}
