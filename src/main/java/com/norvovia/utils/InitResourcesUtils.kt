/*
 * Runs the app's start-up setup of third-party services: the X5 web core through reflection,
 * analytics and share config, push and phone verification, ads, QR-code scanning and per-process
 * WebView data folders. initResources is the main entry and calls the other steps in a fixed
 * order. The X5 step first picks one of two paths through TBS_SDK_TYPE. Each path ends by
 * pre-initialising the core once its own precondition holds: a license on the new path, an
 * installed core on the old one. Helpers read the context from ContextHolder or AppContext, and X5
 * errors are logged, except that the new-version path rethrows to its caller.
 */
package com.norvovia.utils

import channel.ChannelUtils
import ads.AdInitializer
import adsdk.AdSdk

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.webkit.WebView

import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jpush.android.api.JPushInterface

import com.king.wechat.qrcode.WeChatQRCodeDetector
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.reflect.Proxy
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import appcontext.ContextHolder

import org.opencv.OpenCV

import common.AppSettingsStore
import common.Logger2

/**
 * Description: 项目初始化
 */
object InitResourcesUtils {
    private const val TAG = "InitResourcesUtils"

    /**
     * 当前配置的 TBS SDK 版本
     * 可根据需求修改此常量来切换版本
     */
    private val TBS_SDK_TYPE: TbsSdkType? by lazy {
        // Resolves lazily to the constant whose name equals "OLD", so with the constants shown the
        // value is TbsSdkType.OLD. It is null only if no constant matched, and then both
        // initX5ByReflection and initResources skip the X5 setup.
        listOf(TbsSdkType.OLD, TbsSdkType.NEW).firstOrNull {
            it.name == "OLD"
        }
    }

    /**
     * 创建 PreInitCallback 回调
     * 使用 Dynamic Proxy 模拟 QbSdk.PreInitCallback 接口
     */
    private fun createPreInitCallback(): Any? {
        // The proxy only logs. It answers the two callback methods by name and returns null for
        // every call, so any other interface method does nothing. If building the proxy throws,
        // null is returned and later passed to preInit as the callback.
        return try {
            Proxy.newProxyInstance(
                QbSdk.PreInitCallback::class.java.classLoader,
                arrayOf(QbSdk.PreInitCallback::class.java)
            ) { _, method, args ->
                when (method.name) {
                    "onCoreInitFinished" -> {
                        Logger2.info(TAG, "onCoreInitFinished >>>>")
                    }
                    "onViewInitFinished" -> {
                        // A missing or non-Boolean first argument is logged as false.
                        val isX5Core = args?.getOrNull(0) as? Boolean ?: false
                        Logger2.info(TAG, "isX5Core >>> $isX5Core")
                    }
                }
                null
            }
        } catch (e: Exception) {
            Logger2.info(TAG, "创建 PreInitCallback 失败: ${e.message}")
            Logger2.info(TAG, "异常堆栈: ${e.stackTraceToString()}")
            null
        }
    }

    /**
     * 初始化X5
     * 支持老版本和新版本
     * 可以在 TBS_SDK_TYPE 中切换版本
     */
    fun initX5ByReflection() {
        // The nullable lazy value is copied into a local so the null check smart-casts and the
        // when below can match both constants.
        val tbsSdkType = TBS_SDK_TYPE
        if (tbsSdkType == null) {
            Logger2.info(TAG, "initX5ByReflection: TBS_SDK_TYPE 未配置，跳过 TBS 初始化")
            return
        }
        Logger2.info(TAG, "initX5ByReflection: 当前配置的TBS版本 = $tbsSdkType")
        when (tbsSdkType) {
            TbsSdkType.NEW -> initX5NewVersionByReflection()
            TbsSdkType.OLD -> initX5OldVersionByReflection()
        }
    }

    /**
     * 初始化 X5 新版本
     */
    private fun initX5NewVersionByReflection() {
        // Every step is a reflective lookup by name, so a missing class or method throws here. The
        // catch logs and rethrows, so the caller (initResources or initX5ForMultiProcess) sees the
        // failure and the multi-process check below is not reached.
        try {
            val qbSdkClass = Class.forName("com.tencent.smtt.sdk.QbSdk")

            // 配置 TBS 设置（multi_process_type_default = 1）
            qbSdkClass.getMethod("initTbsSettings", Map::class.java)
                .invoke(null, HashMap<String, Any>().apply {
                    put("multi_process_type_default", 1)
                })

            // 初始化 TbsFramework
            val frameworkClass = Class.forName("com.tencent.smtt.sdk.TbsFramework")
            frameworkClass.getMethod("setUp", Context::class.java, String::class.java)
                .invoke(null, ContextHolder.getContext(), "")

            // 尝试使用无重启启用 X5
            qbSdkClass.getMethod("enableX5WithoutRestart").invoke(null)

            // 安装本地 X5 内核
            val installResult = frameworkClass.getMethod("installStaticX5").invoke(null)
            Logger2.info(TAG, "installStaticX5 >>>> $installResult")

            // 创建 PreInitCallback
            val preInitCallback = createPreInitCallback()

            // 创建授权回调
            val authClass = Class.forName("com.tencent.smtt.export.external.interfaces.IAuthRequestCallback")
            // Authentication is asynchronous. onResponse receives the license, stores it with
            // setLicense and only then calls preInit, so preInit does not run when authentication
            // fails or never answers. A missing license argument becomes an empty string. onFailed
            // only logs, with -1 and "" standing in for missing arguments.
            val authCallback = Proxy.newProxyInstance(
                frameworkClass.classLoader,
                arrayOf(authClass)
            ) { _, method, args ->
                when (method.name) {
                    "onResponse" -> {
                        val license = args?.getOrNull(0) as? String ?: ""
                        Logger2.info(TAG, "authenticateX5 success >>> $license")
                        // 设置 license
                        frameworkClass.getMethod("setLicense", String::class.java).invoke(null, license)
                        // 预初始化
                        qbSdkClass.getMethod(
                            "preInit",
                            Context::class.java,
                            Boolean::class.java,
                            QbSdk.PreInitCallback::class.java
                        ).invoke(null, ContextHolder.getContext(), true, preInitCallback)
                    }
                    "onFailed" -> {
                        val errCode = args?.getOrNull(0) as? Int ?: -1
                        val errMsg = args?.getOrNull(1) as? String ?: ""
                        Logger2.info(TAG, "authenticateX5 failed: $errCode $errMsg")
                    }
                }
                null
            }

            // 执行授权认证
            frameworkClass.getMethod("authenticateX5", Boolean::class.java, authClass)
                .invoke(null, false, authCallback)
        } catch (e: Exception) {
            Logger2.info(TAG, "initX5NewVersionByReflection 失败: ${e.message}")
            Logger2.info(TAG, "异常堆栈: ${e.stackTraceToString()}")
            throw e
        }

        // 检查多进程类型
        try {
            // Diagnostic only: any failure to find or call these methods is swallowed, so it
            // cannot affect start-up.
            val multiProcessHelperClass = Class.forName("com.tencent.smtt.sdk.MultiProcessHelper")
            val getMultiProcessTypeMethod = multiProcessHelperClass.getMethod("getMultiProcessType")
            val getMultiProcessChoseTypeReasonMethod = multiProcessHelperClass.getMethod("getMultiProcessChoseTypeReason")
            Logger2.info(TAG, "MultiProcessType: ${getMultiProcessTypeMethod.invoke(null)}")
            Logger2.info(TAG, "MultiProcessReason: ${getMultiProcessChoseTypeReasonMethod.invoke(null)}")
        } catch (e: Exception) {
        }
    }

    /**
     * 初始化 X5 旧版本
     */
    private fun initX5OldVersionByReflection() {
        // Unlike the new-version path, the outer catch logs and swallows every exception, so
        // callers never see a failure from here.
        try {
            Logger2.info(TAG, "=======初始化TBS旧版=====")

            // 加载 QbSdk 类
            val qbSdkClass = Class.forName("com.tencent.smtt.sdk.QbSdk")
            val context = ContextHolder.getContext()

            // 设置日志客户端
            try {
                // The log client is optional. If it cannot be built or set, the failure is logged
                // and setup goes on.
                val tbsLogClientClass = Class.forName("com.tencent.smtt.utils.TbsLogClient")
                val tbsLogClientInstance = tbsLogClientClass.getConstructor(Context::class.java)
                    .newInstance(context)
                qbSdkClass.getMethod("setTbsLogClient", tbsLogClientClass).invoke(null, tbsLogClientInstance)
            } catch (e: Exception) {
                Logger2.info(TAG, "设置TBS日志客户端失败: ${e.message}")
            }

            // 检查版本
            val versionResult = qbSdkClass.getMethod("getTbsVersion", Context::class.java).invoke(null, context)
            // A version of 0, which is also used when the call returns something other than a
            // number, leads to the install branch below. Any other value goes straight to the
            // settings step.
            val x5version = (versionResult as? Number)?.toInt() ?: 0
            val canLoadX5 = qbSdkClass.getMethod("canLoadX5", Context::class.java).invoke(null, context) as? Boolean ?: false
            Logger2.info(TAG, "canLoadX5: $canLoadX5, version: $x5version")

            if (x5version == 0) {
                Logger2.info(TAG, "Install")

                // 支持的CPU架构
                val abiSupport = Build.SUPPORTED_ABIS

                val cpuName: String
                var versionx5Name = ""
                var x5Version = ""

                Logger2.info(TAG, "phoneCpus >>> 0:${abiSupport[0]}")

                // Only the first listed ABI is checked. When it is arm64-v8a an asset file is
                // chosen. Otherwise versionx5Name stays empty and the method returns at the blank
                // check without installing or initialising anything; a device whose first ABI is
                // armeabi-v7a, for example, stops there.
                if (abiSupport[0] == "arm64-v8a") {
                    cpuName = "64bit"
                    versionx5Name = "046007_x5.tbs.apk"
                    x5Version = "046007"
                    Logger2.info(TAG, "$cpuName $versionx5Name")
                }

                if (versionx5Name.isBlank()) {
                    Logger2.info(TAG, "isBlank, no support")
                    return
                }

                // 获取本地apk包路径
                val path = getAssetsCacheFile(context, versionx5Name)
                Logger2.info(TAG, "path >>> $path")

                // 安装本地Tbs内核
                val version = try {
                    // If parsing fails, the method returns before reset, so no SDK state has been
                    // touched yet.
                    x5Version.toInt()
                } catch (e: NumberFormatException) {
                    Logger2.info(TAG, "解析TBS版本号失败: $x5Version")
                    return
                }
                Logger2.info(TAG, "installLocalTbsCore >>> version: $version, fileName: $versionx5Name")

                // 重置 TBS
                qbSdkClass.getMethod("reset", Context::class.java).invoke(null, context)

                // 安装本地 TBS 核心
                qbSdkClass.getMethod("installLocalTbsCore", Context::class.java, Int::class.java, String::class.java)
                    .invoke(null, context, version, path)

                // 安装完成后会回调"onInstallFinish"或"onDownloadFinish"
                qbSdkClass.getMethod("setTbsListener", TbsListener::class.java).invoke(null, Proxy.newProxyInstance(
                    TbsListener::class.java.classLoader,
                    arrayOf(TbsListener::class.java)
                ) { _, method, _ ->
                    when (method.name) {
                        "onDownloadFinish" -> {
                            Logger2.info(TAG, "onDownLoadingFinish")
                        }
                        "onInstallFinish" -> {
                            Logger2.info(TAG, "onInstallFinish >>> ")
                            initX5SettingOldVersionByReflection()
                            Logger2.info(TAG, "onInstallFinish <<< ")
                        }
                        "onDownloadProgress" -> {
                            Logger2.info(TAG, "onDownloadProgress")
                        }
                    }
                    null
                })
            } else {
                Logger2.info(TAG, "onlyInit")
                // A core is already present, so settings and preInit run at once.
                initX5SettingOldVersionByReflection()
            }
        } catch (e: Exception) {
            Logger2.info(TAG, "initX5OldVersionByReflection 失败: ${e.message}")
            Logger2.info(TAG, "异常堆栈: ${e.stackTraceToString()}")
        }
    }

    /**
     * TBS 旧版本 - 初始化x5内核设置
     */
    private fun initX5SettingOldVersionByReflection() {
        Logger2.info(TAG, "initX5SettingOldVersionByReflection >>> ")
        try {
            val qbSdkClass = Class.forName("com.tencent.smtt.sdk.QbSdk")

            // 初始化 TBS 设置
            val map = HashMap<String, Any>()
            // Both settings are switched on, and initTbsSettings receives a read-only copy of the
            // map made by toMap.
            map["tbs_settings_use_speedy_classloader"] = true
            map["tbs_settings_use_dexloader_service"] = true
            qbSdkClass.getMethod("initTbsSettings", Map::class.java)
                .invoke(null, map.toMap())

            // 创建 PreInitCallback
            val preInitCallback = createPreInitCallback()

            // 预初始化 X5
            qbSdkClass.getMethod("preInit", Context::class.java, QbSdk.PreInitCallback::class.java)
                .invoke(null, ContextHolder.getContext(), preInitCallback)

            // 获取 Tbs 内核版本
            val canLoadX5 = qbSdkClass.getMethod("canLoadX5", Context::class.java)
                .invoke(null, ContextHolder.getContext()) as? Boolean ?: false
            // Read after preInit for the log only; missing or mistyped results are logged as false
            // and 0.
            val tbsVersion = (qbSdkClass.getMethod("getTbsVersion", Context::class.java)
                .invoke(null, ContextHolder.getContext()) as? Number)?.toInt() ?: 0
            Logger2.info(TAG, "canLoadX5: $canLoadX5, TbsVersion: $tbsVersion")
            Logger2.info(TAG, "initX5SettingOldVersionByReflection <<< ")
        } catch (e: Exception) {
            Logger2.info(TAG, "initX5SettingOldVersionByReflection 失败: ${e.message}")
            Logger2.info(TAG, "异常堆栈: ${e.stackTraceToString()}")
        }
    }

    /**
     * 将 assets 中的文件复制到缓存目录，返回其绝对路径
     */
    private fun getAssetsCacheFile(context: Context, fileName: String): String {
        // The cache path is returned even when opening or copying the asset throws IOException,
        // which only prints a stack trace. The caller therefore gets a path whether or not the
        // file was written. An existing file with the same name is overwritten.
        val cacheFile = File(context.cacheDir, fileName)
        try {
            context.assets.open(fileName).use { inputStream ->
                FileOutputStream(cacheFile).use { os ->
                    val buffer = ByteArray(1024)
                    var byteCount = 0
                    while (true) {
                        // read returns -1 at end of stream, and the <=0 check ends the loop. Only
                        // byteCount bytes are written, so a short final read does not copy
                        // leftover buffer bytes.
                        byteCount = inputStream.read(buffer)
                        if (byteCount <= 0) {
                            break
                        }
                        os.write(buffer, 0, byteCount)
                    }
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return cacheFile.absolutePath
    }

    /**
     * 初始化 OpenCV 扫码功能
     */
    private fun initOPenCVQRCode() {
        // Runs on the main dispatcher. The result of initOpenCV is stored in
        // ConfigUtils.mOpenCVQRCode for other code to read, and the QR detector is initialised
        // only when that value is true.
        CoroutineScope(Dispatchers.Main).launch {
            OpenCV.initOpenCV()
            ConfigUtils.mOpenCVQRCode.value = OpenCV.initOpenCV()
            if(ConfigUtils.mOpenCVQRCode.value==true){
                WeChatQRCodeDetector.init(ContextHolder.getContext())
            }
        }
    }

    /**
     * 获取当前进程名
     */
    private fun getCurrentProcessName(): String {
        // The loop looks for the running process whose pid matches this one. If none matches or
        // the service is unavailable, the package name is returned, which is the name of the app's
        // main process.
        val pid = android.os.Process.myPid()
        val activityManager = ContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        if (activityManager != null) {
            activityManager.runningAppProcesses.forEach { processInfo ->
                if (processInfo.pid == pid) {
                    return processInfo.processName
                }
            }
        }
        return ContextHolder.getContext().packageName
    }

    /**
     * 配置 WebView 多进程支持
     */
    fun setupWebViewMultiProcessSupport() {
        // Application.getProcessName and setDataDirectorySuffix both need API 28, so older
        // versions skip this. Example: the process "pkg:web" gets suffix "web", while the main
        // process has no ':' and keeps the default directory. Android expects the suffix before
        // the first WebView is used in the process, so this must run early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val processName = try {
                    // If the platform call throws, the ActivityManager lookup is used instead.
                    Application.getProcessName()
                } catch (e: Throwable) {
                    getCurrentProcessName()
                }

                val suffix = processName.substringAfter(':', "")
                if (suffix.isNotEmpty()) {
                    WebView.setDataDirectorySuffix(suffix)
                    Logger2.info(TAG, "Set WebView data dir suffix: $suffix for $processName")
                }
            } catch (e: Exception) {
                Logger2.info(TAG, "Failed to set WebView data directory suffix: $e")
            }
        }
    }

    /**
     * 判断是否为主进程
     */
    fun isCurMainProcess(context: Context): Boolean {
        // The main process is the one whose name has no ':' suffix. The method also returns false
        // when this pid is not found in the running list.
        val pid = android.os.Process.myPid()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (appProcess in activityManager.runningAppProcesses) {
            if (appProcess.pid == pid) {
                if (!appProcess.processName.contains(":")) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 初始化友盟Umeng
     */
    private fun initUmeng() {
        // 初始化 UMConfigure
        UMConfigure.init(
            ContextHolder.getContext(),
            "YOUR_UMENG_APP_KEY",
            getUMChannelName(),
            UMConfigure.DEVICE_TYPE_PHONE,
            ""
        )

        // 设置微信授权
        PlatformConfig.setWeixin("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET")
        // The FileProvider authority is built as the package name plus ".fileprovider".
        PlatformConfig.setWXFileProvider(ContextHolder.getContext().packageName + ".fileprovider")

        // 设置统计场景类型
        MobclickAgent.setScenarioType(ContextHolder.getContext(), MobclickAgent.EScenarioType.E_UM_NORMAL)

        // 友盟的页面收集模式
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL)

        // 开启多进程上报数据
        UMConfigure.setProcessEvent(true)

        // 关闭SDK调试日志
        UMConfigure.setLogEnabled(false)
    }

    /**
     * 初始化多进程 X5 - 使用反射调用
     */
    private fun initX5ForMultiProcess() {
        // X5 setup runs only in secondary processes, and any exception it rethrows is logged here.
        if (!isCurMainProcess(ContextHolder.getContext())) {
            try {
                initX5ByReflection()
            } catch (e: Exception) {
                Logger2.info(TAG, "多进程初始化X5失败: ${e.message}")
            }
        }
    }

    /**
     * 初始化极光认证
     */
    fun initJVerification(){
        // The init result code and message are only logged.
        JVerificationInterface.init(
            ContextHolder.getContext()
        ) { code, msg ->
            Logger2.info(TAG, "initJVerification code = $code msg = $msg")
        }
        JVerificationInterface.setDebugMode(false)
    }
    /**
     * 初始化极光推送
     *
     */
    private fun initJPush() {
        JPushInterface.setDebugMode(false)
        JPushInterface.init(ContextHolder.getContext())
        JPushInterface.triggerNotificationStateCheck(ContextHolder.getContext())

        // The alias is read once now and captured by the scheduled task.
        val alias = AppSettingsStore.instance.getAlias()
        // Both branches wait 10 seconds and then read the alias again. If it is still set, "prod_"
        // plus the first-read alias is set with sequence 1. If it was empty and still is, the
        // alias is deleted with sequence 1. If the alias changed state in between, nothing
        // happens.
        val scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        if (!TextUtils.isEmpty(alias)) {
            scheduledExecutorService.schedule({
                if (!TextUtils.isEmpty(AppSettingsStore.instance.getAlias())) {
                    Logger2.info("JPushAlias","设置别名 prod_$alias;RegistrationID:${JPushInterface.getRegistrationID(ContextHolder.getContext())}")
                    JPushInterface.setAlias(ContextHolder.getContext(), 1, "prod_$alias")
                }
            }, 10, TimeUnit.SECONDS)
        } else {
            scheduledExecutorService.schedule({
                if (TextUtils.isEmpty(AppSettingsStore.instance.getAlias())) {
                    Logger2.info("JPushAlias", "删除别名~")
                    JPushInterface.deleteAlias(ContextHolder.getContext(), 1)
                }
            }, 10, TimeUnit.SECONDS)
        }
        scheduledExecutorService.shutdown()
    }

    /**
     * 获取友盟渠道端名称
     *
     * @return String
     */
      fun getUMChannelName(): String {
        // A null or empty channel becomes "default", so the result is never null or empty; for
        // example, an empty channel returns "default".
        var channel = ChannelUtils.getChannel(ContextHolder.getContext())
        if (TextUtils.isEmpty(channel)) {
            channel = "default"
        }
        return channel!!
    }

    private fun initAD() {
        if ("".contains(getUMChannelName())) {
            return
        }
        if ("".isNotEmpty()) {
            AdSdk.instance.start()
        }
        if ("".isNotEmpty()) {
            try {
                // The initializer is loaded by class name and built through its no-argument
                // constructor. If the object is not an AdInitializer, the safe cast gives null and
                // nothing is called. Errors are logged.
                val initializer = Class.forName("com.norvovia.ads.AdInitializerImpl").getDeclaredConstructor().newInstance() as? AdInitializer
                initializer?.initialize()
            } catch (e: Exception) {
               Logger2.error("====AMPSSDK广告SDK初始化异常====$e")
            }
        }
    }

    /**
     * 资源初始化
     *
     */
    fun initResources() {
        // 根据配置开关初始化 TBS
        val isOpenTBS = AppSettingsStore.instance.isOpenTBS()
        // X5 runs only when the stored switch is on and the type resolved. Exceptions rethrown by
        // the new-version path are caught here, and the later steps run whatever the X5 outcome.
        if (isOpenTBS && TBS_SDK_TYPE != null) {
            try {
                initX5ByReflection()
            } catch (e: Exception) {
                Logger2.info(TAG, "初始化X5失败: ${e.message}")
                e.printStackTrace()
            }
        } else {
            Logger2.info(TAG, "跳过 TBS 初始化: isOpenTBS=$isOpenTBS, TBS_SDK_TYPE=$TBS_SDK_TYPE")
        }
        // 友盟初始化
        initUmeng()
        // 极光初始化
        initJPush()
        initAD()
        CoroutineScope(Dispatchers.IO).launch {
        }
        // The scanning setup is launched as a coroutine, so initResources returns before it has
        // finished.
        initOPenCVQRCode()
    }

}
