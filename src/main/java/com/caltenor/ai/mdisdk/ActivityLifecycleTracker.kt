/*
 * Keeps per-activity tracking in step with the lifecycle: a resumed activity is handed to
 * MobileIntelligence.trackActivity, and a destroyed one is dropped from trackedActivities and from
 * BehaviorTracker's field list.
 */
package com.caltenor.ai.mdisdk

import android.app.Activity
import mdi.sdk.ActivityLifecycleAdapter

class ActivityLifecycleTracker: ActivityLifecycleAdapter() {
  override fun onActivityResumed(activity: Activity) {
    MobileIntelligence.trackActivity(activity)
  }

  override fun onActivityDestroyed(activity: Activity) {
    val activityName: String = activity.javaClass.simpleName
    MobileIntelligence.trackedActivities.remove(activityName)
    val behaviorTracker: BehaviorTracker = BehaviorTracker.getInstance()
    // Fields match on the fully qualified class name, which is the name scanActivityEditTexts
    // registers them under, unlike the simple name used above.
    val targetClassName = activity.javaClass.name
    val iter = behaviorTracker.trackedFields.iterator()
    while (iter.hasNext()) {
      val field = iter.next()
      if (field.activityName == targetClassName) {
        iter.remove()
      }
    }
  }
}
