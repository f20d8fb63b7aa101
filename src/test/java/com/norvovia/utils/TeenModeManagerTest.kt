/*
 * Sets the teen-mode password and switch, starts the app a second time and checks that both were
 * kept: only the exact password verifies, and isTopicShow becomes true once the mode is on.
 */
package com.norvovia.utils

import com.norvovia.startMainScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeenModeManagerTest {

    @Test
    fun passwordAndSwitchAreKept() {
        startMainScreen()
        assertFalse(TeenModeManager.isTopicShow)
        TeenModeManager.password = "1234"
        TeenModeManager.isTeenModeEnabled = true

        startMainScreen()
        assertTrue(TeenModeManager.verifyPassword("1234"))
        assertFalse(TeenModeManager.verifyPassword("123"))
        assertTrue(TeenModeManager.isTopicShow)
    }
}
