/*
 * Holds the bitmap delivered to a screenshot listener.
 */
package com.cyvazo.sdk.screenshot.model

import android.graphics.Bitmap

class Screenshot(val bitmap: Bitmap)
