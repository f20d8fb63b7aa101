/*
 * Tracks the last resumed activity that is not yet destroyed, and tells its registrant when the
 * app goes to the background (the last started activity stops) and comes to the foreground (the
 * first one starts, at launch and on every return).
 */
package v5

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

object ActivityTracker {
    private var current: WeakReference<Activity>? = null

    fun currentActivity(): Activity? = current?.get()

    fun register(app: Application, onBackground: () -> Unit, onForeground: () -> Unit) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var startedCount = 0

            override fun onActivityStarted(activity: Activity) {
                if (startedCount++ == 0) onForeground()
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedCount == 0) onBackground()
            }

            override fun onActivityResumed(activity: Activity) {
                current = WeakReference(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                if (current?.get() === activity) current = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}
