/*
 * Persists the teen-mode switch and its password in PreferenceStore. isTopicShow mirrors the
 * switch, and verifyPassword compares input to the stored value by exact string equality.
 */
package com.norvovia.utils

import v5.PreferenceStore

object TeenModeManager {

    fun verifyPassword(inputPassword: String): Boolean =
        PreferenceStore.getString("TeenModePassword", "") == inputPassword

    var password: String
        get() = PreferenceStore.getString("TeenModePassword", "")
        set(value) {
            PreferenceStore.setString("TeenModePassword", value)
        }

    val isTopicShow: Boolean
        get() = isTeenModeEnabled

    // 开启或关闭青少年模式
    var isTeenModeEnabled: Boolean
        get() = PreferenceStore.getBoolean("is_enabled", false)
        set(value) {
            PreferenceStore.setBoolean("is_enabled", value)
        }

}
