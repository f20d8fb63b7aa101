/*
 * Short toasts on the application context.
 */
package utils

import android.widget.Toast
import appcontext.ContextHolder

object ToastUtils {
    fun show(msg: String) {
        Toast.makeText(ContextHolder.getContext(), msg, Toast.LENGTH_SHORT).show()
    }
}
