/*
 * get reads a field by name, private ones included, from the runtime class and then each
 * superclass in turn, so the nearest declaration wins; it throws NoSuchFieldException when no
 * class declares the name. toKClass returns null for an unknown class name.
 */
package com.cyvazo.sdk.common.utils.extensions

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
internal fun <T> Any.get(fieldName: String): T {
    var clazz: Class<*>? = javaClass
    while (clazz != null) {
        try {
            return clazz.getDeclaredField(fieldName).apply { isAccessible = true }.get(this) as T
        } catch (e: NoSuchFieldException) {
            clazz = clazz.superclass
        }
    }
    throw NoSuchFieldException(fieldName)
}

internal fun String.toKClass(): KClass<*>? = try {
    Class.forName(this).kotlin
} catch (e: ClassNotFoundException) {
    null
}
