/*
 * Stand-in for AndroidX's activity-result contracts (an AAR): each contract runs its request
 * through the host FragmentActivity and turns the answer into its output.
 */
package androidx.activity.result.contract

import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult
import androidx.fragment.app.FragmentActivity

abstract class ActivityResultContract<I, O> {
    abstract fun launch(activity: FragmentActivity, input: I, callback: (O) -> Unit)
}

class ActivityResultContracts {
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun launch(activity: FragmentActivity, input: Intent, callback: (ActivityResult) -> Unit) {
            activity.launchForResult(input) { resultCode, data -> callback(ActivityResult(resultCode, data)) }
        }
    }

    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun launch(activity: FragmentActivity, input: String, callback: (Boolean) -> Unit) {
            activity.requestPermissionsForResult(arrayOf(input)) { results ->
                callback(results.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            }
        }
    }
}
