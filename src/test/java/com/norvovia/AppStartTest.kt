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
import org.robolectric.android.controller.ActivityController

/** Starts the app as the launcher does and follows it to the main screen. */
fun startMainScreen(): ActivityController<MainActivity> {
    val start = Robolectric.buildActivity(AppStartActivity::class.java).setup()
    assertTrue(start.get().isFinishing)
    val next = shadowOf(start.get()).nextStartedActivity
    assertEquals(MainActivity::class.java.name, next.component!!.className)
    val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
    start.pause().stop().destroy()
    return main
}

/** The start: the launcher opens the main screen with the shopping log. Also the README's start command. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launcherOpensMainScreenWithShoppingLog() {
        val main = startMainScreen().get()
        val empty = main.findViewById<TextView>(R.id.empty_view)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.recycler_view).visibility)
        println("START: AppStartActivity opened ${main.javaClass.simpleName}, " +
            "showing the shopping log; empty view: \"${empty.text}\"")
    }
}
