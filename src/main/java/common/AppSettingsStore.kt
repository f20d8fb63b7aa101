/*
 * App settings kept in PreferenceStore. The basic setting (ad switches) is stored as one JSON
 * string under KEY_APP_BASIC_SETTING; a missing or unreadable one gives the defaults of
 * AppBasicSetting, which keep the background ad off.
 */
package common

import utils.GsonUtils
import v5.PreferenceStore

class AppSettingsStore private constructor() {

    data class AppBasicSetting(
        val adOpen: Int = 0,
        /** Seconds the app must stay in the background before the ad shows; -1 turns it off. */
        val adPlayInterval: Int = -1,
        /** Comma-separated ids for which no ad shows. */
        val adExcludeZbId: String? = null
    )

    fun getAppBasicSetting(): AppBasicSetting {
        val json = PreferenceStore.getString(KEY_APP_BASIC_SETTING, "")
        return try {
            GsonUtils.gson.fromJson(json, AppBasicSetting::class.java) ?: AppBasicSetting()
        } catch (e: Exception) {
            AppBasicSetting()
        }
    }

    fun setWxToken(token: String?) {
        PreferenceStore.setString(KEY_WX_TOKEN, token ?: "")
    }

    fun isOpenTBS(): Boolean = PreferenceStore.getBoolean(KEY_OPEN_TBS, false)

    fun getAlias(): String = PreferenceStore.getString(KEY_ALIAS, "")

    companion object {
        const val KEY_APP_BASIC_SETTING = "app_basic_setting"
        const val KEY_WX_TOKEN = "wx_token"
        const val KEY_OPEN_TBS = "is_open_tbs"
        const val KEY_ALIAS = "push_alias"

        val instance = AppSettingsStore()
    }
}
