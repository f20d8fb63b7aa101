/*
 * Stand-in for AndroidX's DialogFragment (an AAR): the platform dialog fragment with
 * requireActivity, requireContext and registerForActivityResult, whose launchers go through the
 * host FragmentActivity's result registry.
 */
package androidx.fragment.app

import android.content.Context
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract

@Suppress("DEPRECATION")
open class DialogFragment : android.app.DialogFragment() {
    fun requireActivity(): FragmentActivity =
        activity as? FragmentActivity ?: throw IllegalStateException("Fragment $this is not attached to a FragmentActivity")

    fun requireContext(): Context = context ?: throw IllegalStateException("Fragment $this is not attached")

    fun <I, O> registerForActivityResult(
        contract: ActivityResultContract<I, O>,
        callback: ActivityResultCallback<O>
    ): ActivityResultLauncher<I> = ActivityResultLauncher { input ->
        contract.launch(requireActivity(), input) { callback.onActivityResult(it) }
    }
}
