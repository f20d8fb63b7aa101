/*
 * Stand-in for the permission request library: with(activity).permission(...).interceptor(...)
 * .request(callback). When every permission is already granted the callback runs at once with
 * allGranted true; otherwise the interceptor runs first, then the system is asked through the
 * host FragmentActivity and its answer is reported.
 */
package permissions

import android.app.Activity
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity

class PermissionRequest private constructor(private val activity: Activity) {
    private var permissions: Array<String> = emptyArray()
    private var interceptor: Interceptor? = null

    interface Interceptor {
        /** Runs before the system asks; calling [proceed] lets the request go on. */
        fun beforeSystemRequest(activity: Activity, permissions: Array<String>, proceed: () -> Unit)
    }

    fun interface Callback {
        fun onResult(granted: List<String>, allGranted: Boolean)
    }

    fun permission(permissions: Array<String>) = apply { this.permissions = permissions }

    fun interceptor(interceptor: Interceptor) = apply { this.interceptor = interceptor }

    fun request(callback: Callback) {
        if (permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            callback.onResult(permissions.toList(), true)
            return
        }
        val askSystem = {
            (activity as FragmentActivity).requestPermissionsForResult(permissions) { results ->
                val granted = permissions.filterIndexed { i, _ -> results.getOrNull(i) == PackageManager.PERMISSION_GRANTED }
                callback.onResult(granted, granted.size == permissions.size)
            }
        }
        interceptor?.beforeSystemRequest(activity, permissions, askSystem) ?: askSystem()
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = PermissionRequest(activity)
    }
}
