/*
 * Shares a log file and checks the chooser that is started. It must wrap a SEND intent with the
 * file name as subject, a fixed text and a content URI that the app's FileProvider serves with the
 * file's exact bytes. A missing file starts nothing.
 */
package com.norvovia.utils

import android.content.Intent
import android.net.Uri
import com.norvovia.startMainScreen
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareLogFile2WechatTest {

    @Test
    fun sharesAnExistingFileThroughTheChooser() {
        val main = startMainScreen().get()
        // The space in the name checks that the URI path is percent-encoded, seen as %20 below.
        val log = File(main.filesDir, "logs/app 1.log").apply { parentFile!!.mkdirs(); writeText("line one\nline two\n") }

        ShareLogFile2Wechat.shareFile2Wechat(log)

        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("app 1.log", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("日志文件", send.getStringExtra(Intent.EXTRA_TEXT))
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // logs/ sits under filesDir, which the provider exposes under its "files" root.
        assertEquals("content://com.norvovia.fileprovider/files/logs/app%201.log", uri.toString())
        val served = main.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(log.readBytes(), served)

        ShareLogFile2Wechat.shareFile2Wechat(File(main.cacheDir, "missing.log"))
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
