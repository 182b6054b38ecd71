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
 * checked whenever an activity resumes or its window gains or loses focus.
 */
class WindowStateTracker(context: Context) : ActivityLifecycleAdapter() {

    val focusEvents: MutableList<String> = Collections.synchronizedList(ArrayList())
    val multiWindowModeEvents: MutableList<String> = Collections.synchronizedList(ArrayList())

    private var lastMultiWindowMode: Boolean? = null
    private val focusListeners = WeakHashMap<Activity, ViewTreeObserver.OnWindowFocusChangeListener>()

    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(this)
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
        val listener = focusListeners.remove(activity) ?: return
        activity.window.decorView.viewTreeObserver.removeOnWindowFocusChangeListener(listener)
    }
}
