/*
 * The signed-in user's stored ids.
 */
package v5

object UserInfoStore {
    const val KEY_CURRENT_ZB_ID = "current_zb_id"

    /** The current id, or null when none is stored. */
    fun getCurrentZbId(): String? = PreferenceStore.getString(KEY_CURRENT_ZB_ID, "").ifEmpty { null }
}
