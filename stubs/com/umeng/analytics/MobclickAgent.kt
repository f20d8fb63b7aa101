/*
 * Stand-in for Umeng's MobclickAgent, a service that cannot be had here: it records the modes
 * it is given.
 */
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
    enum class EScenarioType { E_UM_NORMAL }

    enum class PageMode { LEGACY_MANUAL }

    var scenarioType: EScenarioType? = null
        private set
    var pageMode: PageMode? = null
        private set

    fun setScenarioType(context: Context, type: EScenarioType) {
        scenarioType = type
    }

    fun setPageCollectionMode(mode: PageMode) {
        pageMode = mode
    }
}
