/*
 * View binding of fragment_shopping_log, written as the generated one would be.
 */
package com.norvovia.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.norvovia.R

/**
 * Holds typed references to the shopping log screen's list, add button and empty-state text.
 * inflate builds fragment_shopping_log, and bind resolves those three views by id on its root.
 */
class FragmentShoppingLogBinding private constructor(
    private val rootView: View,
    @JvmField val recyclerView: RecyclerView,
    @JvmField val addButton: Button,
    @JvmField val emptyView: TextView
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentShoppingLogBinding {
            // The layout is inflated unattached and then attached by hand when attachToParent is
            // true, so the returned binding always wraps the layout's own root, not the parent.
            val root = inflater.inflate(R.layout.fragment_shopping_log, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Works on any view already inflated from this layout.
         */
        @JvmStatic
        fun bind(rootView: View) = FragmentShoppingLogBinding(
            rootView,
            rootView.findViewById(R.id.recycler_view),
            rootView.findViewById(R.id.add_button),
            rootView.findViewById(R.id.empty_view)
        )
    }
}
