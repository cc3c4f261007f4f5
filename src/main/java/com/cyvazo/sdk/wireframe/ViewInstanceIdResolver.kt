/*
 * Gives each view a stable hex id (1, 2, …, a) from one shared counter; collected views drop out
 * of the map.
 */
package com.cyvazo.sdk.wireframe

import android.view.View
import java.util.WeakHashMap

internal object ViewInstanceIdResolver {

    private val ids = WeakHashMap<View, String>()

    private var lastId = 0L

    @Synchronized
    fun resolve(view: View): String = ids.getOrPut(view) { (++lastId).toString(16) }

}
