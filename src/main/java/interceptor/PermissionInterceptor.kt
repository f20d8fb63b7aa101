/*
 * The app's permission interceptor: before the system asks, it tells the user why, in the text
 * given by its string resource.
 */
package interceptor

import android.app.Activity
import android.widget.Toast
import androidx.annotation.StringRes
import permissions.PermissionRequest

class PermissionInterceptor(@StringRes private val reasonRes: Int) : PermissionRequest.Interceptor {

    override fun beforeSystemRequest(activity: Activity, permissions: Array<String>, proceed: () -> Unit) {
        Toast.makeText(activity, activity.getString(reasonRes), Toast.LENGTH_LONG).show()
        proceed()
    }
}
