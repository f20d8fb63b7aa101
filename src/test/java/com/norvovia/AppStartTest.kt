package com.norvovia

import android.view.View
import android.widget.TextView
import com.norvovia.ui.login.AppStartActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: the launcher opens the main screen with the shopping log. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherOpensMainScreenWithShoppingLog() {
        val start = Robolectric.buildActivity(AppStartActivity::class.java).setup().get()
        val next = shadowOf(start).nextStartedActivity
        assertTrue(start.isFinishing)
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val empty = main.findViewById<TextView>(R.id.empty_view)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.recycler_view).visibility)
        println("START: ${start.javaClass.simpleName} opened ${main.javaClass.simpleName}, " +
            "showing the shopping log; empty view: \"${empty.text}\"")
    }
}
