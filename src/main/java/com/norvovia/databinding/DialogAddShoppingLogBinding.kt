/*
 * View binding of dialog_add_shopping_log, written as the generated one would be.
 */
package com.norvovia.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.viewbinding.ViewBinding
import com.norvovia.R

/**
 * Holds typed references to the add-shopping-log dialog's views, so callers read fields instead of
 * calling findViewById. inflate builds the layout and passes its root to bind, which looks up each
 * child view once by id and hands the results to the private constructor in field order.
 */
class DialogAddShoppingLogBinding private constructor(
    private val rootView: View,
    @JvmField val spinnerCategory: Spinner,
    @JvmField val editProductName: EditText,
    @JvmField val editProductPrice: EditText,
    @JvmField val editRemark: EditText,
    @JvmField val ivImage: ImageView,
    @JvmField val btnCancel: Button,
    @JvmField val btnSave: Button
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): DialogAddShoppingLogBinding {
            // The parent only supplies layout params here. Adding the root by hand when asked
            // means that inflate still returns the layout's own root rather than the parent, which
            // is what bind needs.
            val root = inflater.inflate(R.layout.dialog_add_shopping_log, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Binds any view already inflated from this layout, whether it came from inflate or from
         * elsewhere, by resolving the seven child views against it.
         */
        @JvmStatic
        fun bind(rootView: View) = DialogAddShoppingLogBinding(
            rootView,
            rootView.findViewById(R.id.spinner_category),
            rootView.findViewById(R.id.edit_product_name),
            rootView.findViewById(R.id.edit_product_price),
            rootView.findViewById(R.id.edit_remark),
            rootView.findViewById(R.id.iv_image),
            rootView.findViewById(R.id.btn_cancel),
            rootView.findViewById(R.id.btn_save)
        )
    }
}
