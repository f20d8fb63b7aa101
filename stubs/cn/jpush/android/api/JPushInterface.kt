/*
 * Stand-in for the JPush SDK, a push service that cannot be had here: it records the alias it is
 * given or told to delete.
 */
package cn.jpush.android.api

import android.content.Context

object JPushInterface {
    var initialized = false
        private set
    /** The alias last set, or null after a delete. */
    @Volatile var alias: String? = null
        private set
    @Volatile var aliasDeleted = false
        private set

    fun setDebugMode(debug: Boolean) {}

    fun init(context: Context) {
        initialized = true
    }

    fun triggerNotificationStateCheck(context: Context) {}

    /** This stand-in registers no device, so there is no id. */
    fun getRegistrationID(context: Context): String = ""

    fun setAlias(context: Context, sequence: Int, alias: String) {
        this.alias = alias
        aliasDeleted = false
    }

    fun deleteAlias(context: Context, sequence: Int) {
        alias = null
        aliasDeleted = true
    }
}
