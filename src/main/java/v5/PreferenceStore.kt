/*
 * The app's key-value store, one SharedPreferences file. The preferences are looked up on every
 * call, so the store always follows the context that ContextHolder holds.
 */
package v5

import android.content.Context
import android.content.SharedPreferences
import appcontext.ContextHolder

object PreferenceStore {
    private const val FILE_NAME = "norvovia_prefs"

    private fun prefs(): SharedPreferences =
        ContextHolder.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getString(key: String, defaultValue: String): String =
        prefs().getString(key, defaultValue) ?: defaultValue

    fun setString(key: String, value: String) {
        prefs().edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs().getBoolean(key, defaultValue)

    fun setBoolean(key: String, value: Boolean) {
        prefs().edit().putBoolean(key, value).apply()
    }
}
