/*
 * Shares an existing file through the system share chooser, exposing it as a FileProvider content
 * URI rather than a raw path. shareFile2Wechat builds the send intent, grantShareUriPermissions
 * grants read access to every activity that can receive it, and the chooser is then started from
 * the tracked current activity. Every failure is logged and swallowed.
 */
package com.norvovia.utils

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import appcontext.ContextHolder
import common.Logger2
import v5.ActivityTracker

object ShareLogFile2Wechat {
    private const val TAG = "ShareLogFile2Wechat==>"

    /**
     * Grants read access to each package whose activity resolves the intent. Entries without
     * activity info are skipped, and a failed grant is logged without stopping the loop.
     */
    private fun grantShareUriPermissions(intent: Intent, uri: Uri) {
        val resolveInfos = ContextHolder.getContext().packageManager
            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        for (info in resolveInfos) {
            val pkg = info.activityInfo?.packageName ?: continue
            try {
                ContextHolder.getContext().grantUriPermission(
                    pkg, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: Throwable) {
                Logger2.info(TAG, "grantShareUriPermissions failed: ${e.message}")
            }
        }
    }


    fun shareFile2Wechat(file: File, desc: String = "日志文件") {
        try {
            // Returns silently when there is no tracked activity, the activity is finishing, or
            // the file is missing.
            val activity = ActivityTracker.currentActivity() ?: return
            if (activity.isFinishing) return
            if (!file.exists()) return

            val uri: Uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file
            )

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                putExtra(Intent.EXTRA_TEXT, desc)
                // The ClipData carries the same URI so that the read-grant flag covers it.
                clipData = ClipData.newUri(activity.contentResolver, file.name, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            grantShareUriPermissions(intent, uri)

            val chooser = Intent.createChooser(intent, "分享日志文件")
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(chooser)
        } catch (e: Throwable) {
            Logger2.info(TAG, "shareFile2Wechat failed: ${e.message}")
        }
    }
}
