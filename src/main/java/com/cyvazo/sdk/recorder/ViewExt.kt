/*
 * Reports whether the platform flags a view's content as sensitive.
 */
package com.cyvazo.sdk.recorder

import android.view.View

internal fun View.isSensitive(): Boolean = isContentSensitive
