/*
 * Checks what InitResourcesUtils sets up when the app starts and when it is called again: the QR
 * detector, the analytics channel, push, the X5 web core and the push alias, plus the WebView
 * data-directory suffix and the main-process check. Each test first runs startMainScreen, so the
 * app's own start has already run once. It then changes a setting, the ABI list or the process
 * name and calls the helpers directly. Work posted to the main looper is drained with idle, while
 * the alias changes are awaited with waitFor.
 */
package com.norvovia.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import com.king.wechat.qrcode.WeChatQRCodeDetector
import com.norvovia.startMainScreen
import com.tencent.smtt.sdk.QbSdk
import com.umeng.commonsdk.UMConfigure
import common.AppSettingsStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowBuild
import v5.PreferenceStore
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InitResourcesUtilsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Runs every task queued on the paused main looper; the X5 pre-init posted by initResources
     * only runs at this point.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls the condition every 100 ms for up to 15 s of real time, then asserts it once more, so
     * a timeout fails the test instead of passing silently.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(100)
        assertTrue(condition())
    }

    @Test
    fun startSetsUpServicesInMainProcess() {
        startMainScreen()
        idle()
        // These already hold because the app start ran initResources: the OpenCV QR switch is on,
        // the detector holds the application context, the channel is "default" before any
        // UMENG_CHANNEL meta-data is set, and push is initialized.
        assertTrue(ConfigUtils.mOpenCVQRCode.value)
        assertSame(app, WeChatQRCodeDetector.context)
        assertEquals("default", UMConfigure.channel)
        assertTrue(JPushInterface.initialized)

        // Puts UMENG_CHANNEL into the package's application meta-data; the next initResources call
        // reads the channel from there, so it becomes "store_a".
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putString("UMENG_CHANNEL", "store_a") }
        InitResourcesUtils.initResources()
        assertEquals("store_a", UMConfigure.channel)
    }

    @Test
    fun x5InstallsBundledCoreOnce_thenOnlyInits_andStaysOffWhenSwitchedOff() {
        startMainScreen()
        // The first supported ABI is 64-bit here, and QbSdk.reset clears any installed core so the
        // X5 steps start from nothing; the baseline pre-init count is taken after the reset.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        QbSdk.reset(app)
        val before = QbSdk.getPreInitCount()
        // With KEY_OPEN_TBS not set, the X5 part is off: no core is installed (version 0) and no
        // pre-init is counted.
        InitResourcesUtils.initResources()
        assertEquals(0, QbSdk.getTbsVersion(app))
        assertEquals(before, QbSdk.getPreInitCount())

        PreferenceStore.setBoolean(AppSettingsStore.KEY_OPEN_TBS, true)
        // Once switched on, the first call copies the bundled asset byte for byte into cacheDir,
        // installs it as the core and reports version 46007. The pre-init is only posted, so the
        // count rises by one after idle, together with the speedy class loader setting.
        InitResourcesUtils.initResources()
        val apk = File(app.cacheDir, "046007_x5.tbs.apk")
        assertArrayEquals(app.assets.open("046007_x5.tbs.apk").readBytes(), apk.readBytes())
        assertEquals(apk.absolutePath, QbSdk.getInstalledCorePath())
        assertEquals(46007, QbSdk.getTbsVersion(app))
        assertEquals(before, QbSdk.getPreInitCount())
        idle()
        assertEquals(before + 1, QbSdk.getPreInitCount())
        assertEquals(true, QbSdk.getSettings()["tbs_settings_use_speedy_classloader"])

        // With the core already installed, a further call's pre-init is counted at once, without
        // idling, for a total of two above the baseline.
        InitResourcesUtils.initResources()
        assertEquals(before + 2, QbSdk.getPreInitCount())
    }

    @Test
    fun x5SkipsInstallWhenFirstAbiIsNot64Bit() {
        startMainScreen()
        // The 64-bit ABI is listed second, and only the first one counts, so even with X5 switched
        // on nothing is copied or installed.
        ShadowBuild.setSupportedAbis(arrayOf("armeabi-v7a", "arm64-v8a"))
        QbSdk.reset(app)
        PreferenceStore.setBoolean(AppSettingsStore.KEY_OPEN_TBS, true)
        InitResourcesUtils.initResources()
        idle()
        assertEquals(0, QbSdk.getTbsVersion(app))
        assertFalse(File(app.cacheDir, "046007_x5.tbs.apk").exists())
    }

    @Test
    fun pushAliasIsSetThenDeletedAfterDelay() {
        startMainScreen()
        PreferenceStore.setString(AppSettingsStore.KEY_ALIAS, "abc")
        InitResourcesUtils.initResources()
        // The stored alias "abc" is registered with a "prod_" prefix, and the registration is
        // awaited rather than idled.
        waitFor { JPushInterface.alias == "prod_abc" }

        // An empty stored alias makes the next call delete the alias, which also takes effect
        // later, hence waitFor.
        PreferenceStore.setString(AppSettingsStore.KEY_ALIAS, "")
        InitResourcesUtils.initResources()
        waitFor { JPushInterface.aliasDeleted }
    }

    @Test
    fun secondaryProcessGetsWebViewSuffixAndIsNotMain() {
        startMainScreen()
        // In a process named with a ":web" suffix, the WebView data-directory suffix becomes the
        // part after the colon; it is read back by reflection from the hidden WebViewFactory
        // method.
        ShadowApplication.setProcessName("com.norvovia:web")
        InitResourcesUtils.setupWebViewMultiProcessSupport()
        val suffix = Class.forName("android.webkit.WebViewFactory").getDeclaredMethod("getDataDirectorySuffix")
        suffix.isAccessible = true
        assertEquals("web", suffix.invoke(null))

        // Without a running-process list from ActivityManager the process still counts as main;
        // isCurMainProcess returns false only once the list maps this pid to "com.norvovia:web".
        assertTrue(InitResourcesUtils.isCurMainProcess(app))
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
            processName = "com.norvovia:web"; pid = android.os.Process.myPid()
        }))
        assertFalse(InitResourcesUtils.isCurMainProcess(app))
    }
}
