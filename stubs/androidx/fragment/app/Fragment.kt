/*
 * Stand-in for AndroidX's Fragment (an AAR): the platform fragment with requireActivity and
 * requireContext.
 */
package androidx.fragment.app

import android.content.Context

@Suppress("DEPRECATION")
open class Fragment : android.app.Fragment() {
    fun requireActivity(): FragmentActivity =
        activity as? FragmentActivity ?: throw IllegalStateException("Fragment $this is not attached to a FragmentActivity")

    fun requireContext(): Context = context ?: throw IllegalStateException("Fragment $this is not attached")
}
