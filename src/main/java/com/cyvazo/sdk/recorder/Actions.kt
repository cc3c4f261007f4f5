/*
 * Two names for the same no-argument, no-result function type.
 */
package com.cyvazo.sdk.recorder

typealias PreprocessAction = () -> Unit

typealias ProcessAction = () -> Unit
