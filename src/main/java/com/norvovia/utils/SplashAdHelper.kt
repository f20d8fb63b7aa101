/*
 * Decides whether to show a splash ad when the app returns from the background, based on how long
 * it was away. onAppBackground stamps the time. onAppForeground reads the ad settings, compares
 * the elapsed seconds with the interval, checks the current activity and posts the ad launch to
 * the main thread. Every path through onAppForeground leaves backgroundTimestamp at 0, so a
 * foreground with no new onAppBackground counts as a cold start.
 */
package com.norvovia.utils

import android.os.Handler
import android.os.Looper
import com.norvovia.ui.login.AppStartActivity
import com.norvovia.ui.login.SplashAdActivity
import v5.ActivityTracker
import common.AppSettingsStore
import common.Logger2
import v5.UserInfoStore

object SplashAdHelper {
    private const val TAG = "SplashAdHelper ==>"

    private val mainHandler = Handler(Looper.getMainLooper())

    private var backgroundTimestamp = 0L

    /**
     * Refuses when there is no live activity, or when the user is on the start page or already
     * viewing the ad, so ads never stack. Any exception also yields false.
     */
    private fun checkCanShowAd(): Boolean {
        try {
            val activity = ActivityTracker.currentActivity() ?: return false
            if (activity.isFinishing || activity.isDestroyed) {
                Logger2.info(TAG, "当前Activity正在finishing或已destroyed")
                return false
            }
            if (activity is AppStartActivity) {
                Logger2.info(TAG, "当前在启动页，跳过后台恢复广告")
                return false
            }
            if (activity is SplashAdActivity) {
                Logger2.info(TAG, "当前已在展示广告，避免嵌套")
                return false
            }
            return true
        } catch (e: Exception) {
            Logger2.info(TAG, "checkCanShowAd异常: $e")
            return false
        }
    }

    fun onAppBackground() {
        backgroundTimestamp = System.currentTimeMillis()
        Logger2.info(TAG, "onAppBackground timestamp=$backgroundTimestamp")
    }

    fun onAppForeground() {
        val adSettings = AppSettingsStore.instance.getAppBasicSetting()
        val accId = UserInfoStore.getCurrentZbId() ?: ""
        // Splits the comma-separated exclusion list, so " 12, ,34" becomes [12, 34]. The current
        // id, which is empty when absent, is then checked against it.
        val exList = adSettings.adExcludeZbId?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

        // An interval of -1, adOpen other than 1, or an excluded account forces 0, which disables
        // the feature below.
        val interval = if (adSettings.adPlayInterval == -1 || adSettings.adOpen != 1 || exList.contains(accId)) {
            0
        }else{
            adSettings.adPlayInterval
        }

        Logger2.info(TAG, "onAppForeground interval=${interval}s, backgroundTimestamp=$backgroundTimestamp")

        if (interval <= 0) {
            Logger2.info(TAG, "后台恢复广告已禁用(SPLASH_AD_BACKGROUND_INTERVAL=0)")
            backgroundTimestamp = 0L
            return
        }

        if ("".contains(InitResourcesUtils.getUMChannelName())) {
            Logger2.info(TAG, "后台恢复广告已禁用去掉广告的渠道(SPLASH_AD_BACKGROUND_INTERVAL=0)")
            backgroundTimestamp = 0L
            return
        }

        if (backgroundTimestamp == 0L) {
            Logger2.info(TAG, "冷启动，跳过后台恢复广告")
            return
        }

        // Elapsed whole seconds: leaving at 10000 ms and returning at 75500 ms gives 65, which
        // meets an interval of 60.
        val backgroundDuration = (System.currentTimeMillis() - backgroundTimestamp) / 1000
        Logger2.info(TAG, "后台时长=${backgroundDuration}s, 阈值=${interval}s")

        if (backgroundDuration < interval) {
            Logger2.info(TAG, "后台时长未超过阈值，不展示广告")
            backgroundTimestamp = 0L
            return
        }

        if (!checkCanShowAd()) {
            backgroundTimestamp = 0L
            return
        }

        Logger2.info(TAG, "满足条件，启动后台开屏广告")
        mainHandler.post {
            try {
                // The activity is read again inside the post because it may change between the
                // check and the run.
                val activity = ActivityTracker.currentActivity()
                if (activity == null || activity.isFinishing || activity.isDestroyed) {
                    Logger2.info(TAG, "当前Activity无效，跳过广告展示")
                    return@post
                }
                activity.startActivity(SplashAdActivity.createIntent(activity))
                activity.overridePendingTransition(0, 0)
            } catch (e: Exception) {
                Logger2.info(TAG, "启动SplashAdActivity异常: $e")
            }
        }

        backgroundTimestamp = 0L
    }
}
