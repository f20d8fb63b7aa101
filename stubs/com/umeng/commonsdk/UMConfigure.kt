/*
 * Stand-in for the Umeng analytics SDK set-up, a service that cannot be had here: it records
 * what it is given.
 */
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    var channel: String? = null
        private set
    var processEvent = false
        private set
    var logEnabled = false
        private set

    fun init(context: Context, appKey: String, channel: String, deviceType: Int, pushSecret: String) {
        this.channel = channel
    }

    fun setProcessEvent(enabled: Boolean) {
        processEvent = enabled
    }

    fun setLogEnabled(enabled: Boolean) {
        logEnabled = enabled
    }
}
