/*
 * Stand-in for the WeChat QR-code detector, whose native models cannot be had here: it records
 * the context it was set up with.
 */
package com.king.wechat.qrcode

import android.content.Context

object WeChatQRCodeDetector {
    var context: Context? = null
        private set

    @JvmStatic
    fun init(context: Context) {
        this.context = context
    }
}
