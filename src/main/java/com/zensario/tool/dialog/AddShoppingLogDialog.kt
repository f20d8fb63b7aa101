/*
 * Shows a dialog form for adding or editing a ShoppingLogBean: setupViews fills a category spinner
 * and, when a bean was passed to newInstance, prefills the fields from it. Tapping the image asks
 * for the image-read permission that suits the running Android version, then opens the system
 * picker, whose result is shown with Glide and kept as a URI string. Save checks the name and
 * price, builds a bean that keeps the edited entry's id and timestamp or stamps new ones, hands it
 * to the listener and closes the dialog.
 */
package com.zensario.tool.dialog

import android.Manifest
import android.content.Intent
import android.os.Build
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.bumptech.glide.Glide
import com.norvovia.R
import com.norvovia.base.BaseFragmentDialog
import com.norvovia.databinding.DialogAddShoppingLogBinding
import com.zensario.tool.bean.ShoppingLogBean
import interceptor.PermissionInterceptor
import permissions.PermissionRequest

class AddShoppingLogDialog : BaseFragmentDialog<DialogAddShoppingLogBinding>() {

    private var listener: ((ShoppingLogBean) -> Unit)? = null

    // Bean being edited; null when adding a new entry
    private var editingBean: ShoppingLogBean? = null
    /**
     * URI string of the chosen image; stays empty when no image is picked or the edited bean has
     * none.
     */
    private var imageUri: String = ""

    companion object {
        /**
         * Passing a bean puts the dialog in edit mode; the listener receives the saved bean on
         * Save.
         */
        fun newInstance(
            bean: ShoppingLogBean? = null,
            listener: (ShoppingLogBean) -> Unit
        ): AddShoppingLogDialog {
            val dialog = AddShoppingLogDialog()
            dialog.listener = listener
            dialog.editingBean = bean
            return dialog
        }
    }

    override fun setWindowLayout() {
        dialog?.window?.let {
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onPrepare() {
    }

    override fun createBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): DialogAddShoppingLogBinding {
        return DialogAddShoppingLogBinding.inflate(inflater, container, false)
    }

    /**
     * Category labels shown in the spinner; a bean's type is stored as one of these strings and
     * matched back by value.
     */
    private val categories = arrayOf(
        "食品生鲜",
        "家居百货",
        "数码家电",
        "服饰鞋包",
        "美妆个护",
        "母婴用品",
        "运动户外",
        "图书文具",
        "医药保健",
        "其他"
    )

    /**
     * Registered as a property initializer because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private val pickImageLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // The picked content URI is shown at once and kept as a string so it can be
                // written into imagePath on Save.
                result.data?.data?.let { uri ->
                    imageUri = uri.toString()
                    Glide.with(this@AddShoppingLogDialog).load(uri).into(requireBinding().ivImage)
                }
            }
        }

    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                launchImagePicker()
            } else {
                Toast.makeText(context, "需要存储权限选择图片", Toast.LENGTH_SHORT).show()
            }
        }

    private fun requestStoragePermission() {
        // From Android 13 (TIRAMISU) image access needs READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        PermissionRequest.with(requireActivity())
            .permission(permissions)
            .interceptor(PermissionInterceptor(R.string.base_log_permission_request))
            .request { _, allGranted ->
                if (allGranted) {
                    launchImagePicker()
                }
            }
    }

    private fun launchImagePicker() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickImageLauncher.launch(intent)
    }

    override fun setupViews() {
        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            categories
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        requireBinding().spinnerCategory.adapter = adapter

        editingBean?.let { bean ->
            requireBinding().editProductName.setText(bean.name)
            requireBinding().editProductPrice.setText(bean.price.toString())
            requireBinding().editRemark.setText(bean.remark)

            // indexOf returns -1 for a type not in categories, and the spinner then keeps its
            // default first entry.
            val index = categories.indexOf(bean.type)
            if (index != -1) {
                requireBinding().spinnerCategory.setSelection(index)
            }

            if (bean.imagePath.isNotEmpty()) {
                imageUri = bean.imagePath
                Glide.with(this@AddShoppingLogDialog).load(bean.imagePath).into(requireBinding().ivImage)
            }
        }

        requireBinding().ivImage.setOnClickListener {
            requestStoragePermission()
        }

        requireBinding().btnCancel.setOnClickListener { dismissDialog() }
        requireBinding().btnSave.setOnClickListener {
            val productName = requireBinding().editProductName.text.toString()
            if (productName.isEmpty()) {
                Toast.makeText(context, "请输入商品名称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Text such as "" or "abc" gives null and blocks saving, while "12.50" gives 12.5.
            val price = requireBinding().editProductPrice.text.toString().toDoubleOrNull()
            if (price == null) {
                Toast.makeText(context, "请输入有效价格", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The position indexes categories directly because the adapter was built from that
            // same array.
            val type = categories[requireBinding().spinnerCategory.selectedItemPosition]
            val remark = requireBinding().editRemark.text.toString()

            val bean = ShoppingLogBean(
                id = editingBean?.id ?: System.currentTimeMillis().toString(),
                type = type,
                imagePath = imageUri,
                name = productName,
                remark = remark,
                price = price,
                timestamp = editingBean?.timestamp ?: System.currentTimeMillis()
            )
            listener?.invoke(bean)
            dismissDialog()
        }
    }
}
