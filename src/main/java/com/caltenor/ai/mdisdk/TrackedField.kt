package com.caltenor.ai.mdisdk

import android.widget.EditText
import java.lang.ref.WeakReference

/**
 * A registered field. The EditText is held weakly, so a tracked field does not keep its activity
 * alive.
 */
class TrackedField(val activityName: String?, val viewPath: String?, field: EditText) {
  val field: WeakReference<EditText> = WeakReference(field)
}
