package mdi.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.view.ViewTreeObserver
import java.util.Collections
import java.util.WeakHashMap

/**
 * Records window focus changes and the multi-window mode of the app's activities as
 * "<millis>,<true|false>" entries. The mode is recorded when it differs from the last entry,
 * checked whenever an activity resumes or its window gains or loses focus. Activities already open
 * when a tracker is built (each updateOptions builds a new one) are watched from the start.
 */
class WindowStateTracker(context: Context) : ActivityLifecycleAdapter() {

    val focusEvents: MutableList<String> = Collections.synchronizedList(ArrayList())
    val multiWindowModeEvents: MutableList<String> = Collections.synchronizedList(ArrayList())

    private var lastMultiWindowMode: Boolean? = null
    private val focusListeners = WeakHashMap<Activity, ViewTreeObserver.OnWindowFocusChangeListener>()

    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
        synchronized(openActivities) { openActivities.toList() }.forEach(::onActivityResumed)
    }

    private fun recordMultiWindowMode(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        val inMultiWindow = activity.isInMultiWindowMode
        if (inMultiWindow != lastMultiWindowMode) {
            lastMultiWindowMode = inMultiWindow
            multiWindowModeEvents.add("${System.currentTimeMillis()},$inMultiWindow")
        }
    }

    override fun onActivityResumed(activity: Activity) {
        synchronized(openActivities) { openActivities.add(activity) }
        recordMultiWindowMode(activity)
        if (focusListeners.containsKey(activity)) return
        val listener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
            focusEvents.add("${System.currentTimeMillis()},$hasFocus")
            recordMultiWindowMode(activity)
        }
        focusListeners[activity] = listener
        activity.window.decorView.viewTreeObserver.addOnWindowFocusChangeListener(listener)
    }

    override fun onActivityDestroyed(activity: Activity) {
        synchronized(openActivities) { openActivities.remove(activity) }
        val listener = focusListeners.remove(activity) ?: return
        activity.window.decorView.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
    }

    companion object {
        /** Activities resumed and not yet destroyed, seen by any tracker. */
        private val openActivities: MutableSet<Activity> = Collections.newSetFromMap(WeakHashMap())
    }
}
