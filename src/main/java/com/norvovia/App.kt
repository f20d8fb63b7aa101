/*
 * The application: sets the context holder, tracks activities (telling SplashAdHelper when the
 * app leaves for the background and comes back), and runs the start-up set-up.
 */
package com.norvovia

import android.app.Application
import appcontext.ContextHolder
import com.norvovia.utils.InitResourcesUtils
import com.norvovia.utils.SplashAdHelper
import v5.ActivityTracker

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        ContextHolder.init(this)
        ActivityTracker.register(this, SplashAdHelper::onAppBackground, SplashAdHelper::onAppForeground)
        InitResourcesUtils.setupWebViewMultiProcessSupport()
        if (InitResourcesUtils.isCurMainProcess(this)) {
            InitResourcesUtils.initResources()
        }
        InitResourcesUtils.initJVerification()
    }
}
