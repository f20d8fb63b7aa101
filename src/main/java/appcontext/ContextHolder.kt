/*
 * Holds the application context for helpers that have no context of their own. The Application
 * class sets it first thing in onCreate.
 */
package appcontext

import android.content.Context

object ContextHolder {
    private lateinit var appContext: Context

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun getContext(): Context = appContext
}
