/*
 * Stand-in for the WeChat QR-code detector, whose native models cannot be had here: it records
 * that it was set up.
 */
package com.king.wechat.qrcode

import android.content.Context

object WeChatQRCodeDetector {
    var initialized = false
        private set

    @JvmStatic
    fun init(context: Context) {
        initialized = true
    }
}
