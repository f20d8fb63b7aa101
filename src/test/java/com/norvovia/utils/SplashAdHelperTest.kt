/*
 * Checks when returning from the background opens the splash ad. Settings are the stored
 * basic-settings JSON. Each round trip pauses and stops the main screen, moves the looper clock
 * on, restarts it and reports the next started activity. The ad shows only when the time away
 * exceeds adPlayInterval, adOpen is 1, the current zb id is not excluded and the JSON parses. All
 * rounds share one screen, so each assertion builds on the round before it.
 */
package com.norvovia.utils

import android.content.Intent
import android.os.Looper
import android.view.View
import com.norvovia.MainActivity
import com.norvovia.R
import com.norvovia.startMainScreen
import com.norvovia.ui.login.SplashAdActivity
import common.AppSettingsStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import v5.PreferenceStore
import v5.UserInfoStore

/** The helper is instrumented so that its clock is Robolectric's, which the test moves on. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.norvovia.utils"])
class SplashAdHelperTest {

    private fun settings(json: String) = PreferenceStore.setString(AppSettingsStore.KEY_APP_BASIC_SETTING, json)

    /** Sends the app to the background for [seconds] and back; returns what the main screen started. */
    private fun leaveAndReturn(main: ActivityController<MainActivity>, seconds: Long): Intent? {
        main.pause().stop()
        // Moves the main looper's clock, which the instrumented helper reads, by the time away; no
        // real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        main.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(main.get()).nextStartedActivity
    }

    @Test
    fun adShowsOnlyAfterTheIntervalForIncludedUsers() {
        val main = startMainScreen()
        // The exclusion list has spaces and an empty entry, yet "34" is still excluded below, so
        // the entries are trimmed.
        settings("""{"adOpen":1,"adPlayInterval":60,"adExcludeZbId":" 12, ,34"}""")

        val ad = leaveAndReturn(main, 65)
        assertEquals(SplashAdActivity::class.java.name, ad!!.component!!.className)
        // 30 s is less than the 60 s interval, so no ad is shown.
        assertNull(leaveAndReturn(main, 30))

        // 34 is on the exclusion list, while 56 is not, so the next two nulls come from adOpen 0
        // and from the unparsable JSON.
        PreferenceStore.setString(UserInfoStore.KEY_CURRENT_ZB_ID, "34")
        assertNull(leaveAndReturn(main, 65))
        PreferenceStore.setString(UserInfoStore.KEY_CURRENT_ZB_ID, "56")
        settings("""{"adOpen":0,"adPlayInterval":60}""")
        assertNull(leaveAndReturn(main, 65))
        settings("not json")
        assertNull(leaveAndReturn(main, 65))

        // The ad intent from the first round opens the ad screen, and its skip button finishes it.
        val adScreen = Robolectric.buildActivity(SplashAdActivity::class.java, ad).setup().get()
        adScreen.findViewById<View>(R.id.btn_skip).performClick()
        assertTrue(adScreen.isFinishing)
    }
}
