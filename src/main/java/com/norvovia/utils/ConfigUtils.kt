/*
 * App-wide runtime flags.
 */
package com.norvovia.utils

import kotlinx.coroutines.flow.MutableStateFlow

object ConfigUtils {
    /** True once OpenCV has loaded, so QR codes can be scanned with it. */
    val mOpenCVQRCode = MutableStateFlow(false)
}
