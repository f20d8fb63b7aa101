/*
 * Drives the shopping log on the main screen. The add button opens an add dialog fragment; save
 * fills its fields and clicks save. Tapping a row opens a menu in which item 0 edits and item 1
 * deletes after confirmation. Records are kept as JSON under "shopping_logs" in PreferenceStore,
 * so a fresh main screen shows them again. Toasts carry the validation and result messages. The
 * picture button asks for READ_MEDIA_IMAGES and, once granted, starts the gallery picker, whose
 * result is shown and saved as imagePath.
 */
package com.zensario.tool

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import com.norvovia.MainActivity
import com.norvovia.R
import com.norvovia.startMainScreen
import com.zensario.tool.dialog.AddShoppingLogDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import v5.PreferenceStore

@RunWith(RobolectricTestRunner::class)
class ShoppingLogTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Suppress("DEPRECATION")
    private fun openDialog(main: MainActivity, tag: String): AddShoppingLogDialog {
        idle()
        // The dialogs are child fragments of the fragment in android.R.id.content, reached through
        // the deprecated platform fragment manager; the idle call before it lets the pending
        // transaction commit so that findFragmentByTag can see it.
        val fragment = main.fragmentManager.findFragmentById(android.R.id.content)
        return fragment.childFragmentManager.findFragmentByTag(tag) as AddShoppingLogDialog
    }

    private fun clickAdd(main: MainActivity): AddShoppingLogDialog {
        main.findViewById<View>(R.id.add_button).performClick()
        return openDialog(main, "AddShoppingLogDialog")
    }

    /**
     * The category is a spinner position; position 0 shows as "食品生鲜" in the row.
     */
    private fun save(dialog: AddShoppingLogDialog, name: String, price: String, remark: String = "", category: Int = 0) {
        val view = dialog.view!!
        view.findViewById<EditText>(R.id.edit_product_name).setText(name)
        view.findViewById<EditText>(R.id.edit_product_price).setText(price)
        view.findViewById<EditText>(R.id.edit_remark).setText(remark)
        view.findViewById<Spinner>(R.id.spinner_category).setSelection(category)
        view.findViewById<View>(R.id.btn_save).performClick()
        idle()
    }

    private fun rows(main: MainActivity): List<View> {
        // recycler_view is a container whose first child holds the rows, so that child's children
        // are the rows in display order.
        val list = main.findViewById<ViewGroup>(R.id.recycler_view).getChildAt(0) as ViewGroup
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /** A 7x5 PNG served by the app's FileProvider, as a picker would hand it back. */
    private fun pickedImage(main: MainActivity) = File(main.filesDir, "picked.png").let { file ->
        file.outputStream().use { Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        FileProvider.getUriForFile(main, "com.norvovia.fileprovider", file)
    }

    private fun tapRow(main: MainActivity, index: Int, item: Int) {
        rows(main)[index].performClick()
        // Clicks an item in the dialog that the row click opened: item 0 opens the edit dialog and
        // item 1 asks to delete.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        idle()
    }

    @Test
    fun addEditDeleteAndKeepRecords() {
        val main = startMainScreen().get()

        var dialog = clickAdd(main)
        // An empty name and then a non-numeric price are each rejected with a toast; the dialog
        // stays open and nothing is stored.
        save(dialog, "", "1")
        assertEquals("请输入商品名称", ShadowToast.getTextOfLatestToast())
        save(dialog, "牛奶", "abc")
        assertEquals("请输入有效价格", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.dialog!!.isShowing)
        assertEquals("", PreferenceStore.getString("shopping_logs", ""))
        // A valid save closes the dialog; the price 12.5 is later shown as ¥12.50, with two
        // decimals.
        save(dialog, "牛奶", "12.5", "早餐", 0)
        assertFalse(dialog.dialog?.isShowing ?: false)
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast())

        // The 2 ms pause gives the second record a later time, and it is listed above the first,
        // so 耳机 comes before 牛奶.
        Thread.sleep(2)
        save(clickAdd(main), "耳机", "199", "", 2)
        var rows = rows(main)
        assertEquals(listOf("耳机", "牛奶"), rows.map { text(it, R.id.tv_name) })
        assertEquals("¥12.50", text(rows[1], R.id.tv_price))
        assertEquals("食品生鲜", text(rows[1], R.id.tv_type))
        assertEquals("早餐", text(rows[1], R.id.tv_remark))
        // The time is shown to the minute, as yyyy-MM-dd HH:mm.
        assertTrue(text(rows[1], R.id.tv_time).matches(Regex("""\d{4}-\d{2}-\d{2} \d{2}:\d{2}""")))
        assertEquals(View.GONE, main.findViewById<View>(R.id.empty_view).visibility)

        tapRow(main, 1, 0)
        dialog = openDialog(main, "EditShoppingLogDialog")
        // The edit dialog is prefilled with the price as stored, 12.5, not the formatted ¥12.50.
        assertEquals("12.5", dialog.view!!.findViewById<EditText>(R.id.edit_product_price).text.toString())
        // The edited record keeps its place, second after 耳机, and 8 is shown as ¥8.00.
        save(dialog, "酸奶", "8", "早餐", 0)
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("耳机", "酸奶"), rows(main).map { text(it, R.id.tv_name) })
        assertEquals("¥8.00", text(rows(main)[1], R.id.tv_price))

        // Started again, the records come back from storage.
        val again = startMainScreen().get()
        // A new main screen reads the same stored records.
        assertEquals(listOf("耳机", "酸奶"), rows(again).map { text(it, R.id.tv_name) })

        // Each round deletes the top row after the confirmation; the second round empties the
        // list, which is stored as "[]" rather than removed.
        repeat(2) {
            tapRow(again, 0, 1)
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast())
        assertTrue(rows(again).isEmpty())
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.empty_view).visibility)
        assertEquals("[]", PreferenceStore.getString("shopping_logs", ""))
    }

    @Test
    fun pickedImageIsShownAndSaved() {
        val main = startMainScreen().get()
        // Granting the permission first lets the picture click start the picker at once.
        shadowOf(main.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val dialog = clickAdd(main)
        dialog.view!!.findViewById<View>(R.id.iv_image).performClick()

        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, started.intent.data)
        val uri = pickedImage(main)
        // Handing back the provider URI as the picker's result puts the 7-pixel-wide bitmap into
        // the dialog.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        val shown = dialog.view!!.findViewById<ImageView>(R.id.iv_image).drawable as BitmapDrawable
        assertEquals(7, shown.bitmap.width)

        save(dialog, "台灯", "35")
        // The record keeps the picked URI as its imagePath, and the row loads the same image from
        // it.
        assertTrue(PreferenceStore.getString("shopping_logs", "").contains("\"imagePath\":\"$uri\""))
        val rowImage = rows(main)[0].findViewById<ImageView>(R.id.iv_product).drawable as BitmapDrawable
        assertEquals(7, rowImage.bitmap.width)
    }

    @Test
    fun deniedPermissionStartsNoPicker() {
        val main = startMainScreen().get()
        val dialog = clickAdd(main)
        dialog.view!!.findViewById<View>(R.id.iv_image).performClick()
        // Without the permission, the click shows the permission toast and requests
        // READ_MEDIA_IMAGES.
        assertEquals(main.getString(R.string.base_log_permission_request), ShadowToast.getTextOfLatestToast())

        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), asked.requestedPermissions.toList())
        // A result of -1, a denial, must start no picker; the sequence drains every activity
        // started for a result.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        val started = generateSequence { shadowOf(main).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertFalse(started.contains(Intent.ACTION_PICK))
    }
}
