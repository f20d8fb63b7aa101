/*
 * Stand-in for AndroidX's FragmentActivity (an AAR, which Maven puts on no class path): the
 * platform Activity with supportFragmentManager over the platform fragment manager, and the
 * result registry behind the stand-in ActivityResultLauncher and PermissionRequest: each request
 * gets its own code, and onActivityResult / onRequestPermissionsResult hand the answer to it.
 */
package androidx.fragment.app

import android.app.Activity
import android.app.FragmentManager
import android.content.Intent

open class FragmentActivity : Activity() {
    private var nextRequestCode = 0x100
    private val resultCallbacks = HashMap<Int, (Int, Intent?) -> Unit>()
    private val permissionCallbacks = HashMap<Int, (IntArray) -> Unit>()

    @Suppress("DEPRECATION")
    val supportFragmentManager: FragmentManager
        get() = fragmentManager

    fun launchForResult(intent: Intent, callback: (resultCode: Int, data: Intent?) -> Unit) {
        val requestCode = nextRequestCode++
        resultCallbacks[requestCode] = callback
        startActivityForResult(intent, requestCode)
    }

    fun requestPermissionsForResult(permissions: Array<String>, callback: (grantResults: IntArray) -> Unit) {
        val requestCode = nextRequestCode++
        permissionCallbacks[requestCode] = callback
        requestPermissions(permissions, requestCode)
    }

    @Deprecated("Deprecated in the platform")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks.remove(requestCode)?.invoke(resultCode, data)
            ?: super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionCallbacks.remove(requestCode)?.invoke(grantResults)
            ?: super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
