/*
 * Gives lifecycle listeners empty, final handlers for five activity callbacks, so a concrete
 * subclass must implement only the resumed and destroyed callbacks, and cannot react to the other
 * five.
 */
package mdi.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle

abstract class ActivityLifecycleAdapter : Application.ActivityLifecycleCallbacks {

  public final override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

  public final override fun onActivityStarted(activity: Activity) {}

  public final override fun onActivityPaused(activity: Activity) {}

  public final override fun onActivityStopped(activity: Activity) {}

  public final override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
