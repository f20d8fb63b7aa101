/*
 * Stand-in for Glide (an AAR): with(...).load(model).placeholder(res).error(res).into(view)
 * shows the placeholder, then the image decoded from the model (a content, file or resource URI,
 * or a file path), or the error image when it cannot be read. It loads at once on the calling
 * thread, with no cache.
 */
package com.bumptech.glide

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import androidx.annotation.DrawableRes
import java.io.File

object Glide {
    @JvmStatic
    fun with(context: Context): RequestManager = RequestManager(context)

    @JvmStatic
    @Suppress("DEPRECATION")
    fun with(fragment: android.app.Fragment): RequestManager = RequestManager(fragment.activity)
}

class RequestManager(private val context: Context) {
    fun load(model: Any?): RequestBuilder = RequestBuilder(context, model)
}

class RequestBuilder(private val context: Context, private val model: Any?) {
    @DrawableRes private var placeholderRes = 0
    @DrawableRes private var errorRes = 0

    fun placeholder(@DrawableRes resourceId: Int) = apply { placeholderRes = resourceId }

    fun error(@DrawableRes resourceId: Int) = apply { errorRes = resourceId }

    fun into(view: ImageView) {
        if (placeholderRes != 0) view.setImageResource(placeholderRes)
        val uri = when (model) {
            is Uri -> model
            is String -> if (model.contains("://")) Uri.parse(model) else Uri.fromFile(File(model))
            else -> null
        }
        val bitmap = uri?.let {
            try {
                context.contentResolver.openInputStream(it)?.use(BitmapFactory::decodeStream)
            } catch (e: Exception) {
                null
            }
        }
        when {
            bitmap != null -> view.setImageBitmap(bitmap)
            errorRes != 0 -> view.setImageResource(errorRes)
        }
    }
}
