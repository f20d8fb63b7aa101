/*
 * Stand-in for AndroidX's activity-result API (an AAR): a launcher starts its contract when
 * launched, and the callback gets the parsed answer.
 */
package androidx.activity.result

import android.content.Intent

class ActivityResultLauncher<I>(private val start: (I) -> Unit) {
    fun launch(input: I) = start(input)
}

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

class ActivityResult(val resultCode: Int, val data: Intent?)
