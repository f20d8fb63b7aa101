/*
 * The app's log helper, writing to android.util.Log.
 */
package common

import android.util.Log

object Logger2 {
    private const val DEFAULT_TAG = "Norvovia"

    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun error(msg: String) {
        Log.e(DEFAULT_TAG, msg)
    }
}
