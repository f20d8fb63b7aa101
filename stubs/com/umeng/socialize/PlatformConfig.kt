/*
 * Stand-in for Umeng's share configuration, a service that cannot be had here: it records what
 * it is given.
 */
package com.umeng.socialize

object PlatformConfig {
    var weixinAppId: String? = null
        private set
    var wxFileProvider: String? = null
        private set

    fun setWeixin(appId: String, appSecret: String) {
        weixinAppId = appId
    }

    fun setWXFileProvider(authority: String) {
        wxFileProvider = authority
    }
}
