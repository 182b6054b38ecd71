/*
 * Builds a label for a view: its resource entry name when its id has one, otherwise a
 * slash-separated path of ancestor names down to the view's class name.
 */
package mdi.sdk

import android.view.View

object ViewPathUtil {
  @JvmStatic
  fun describeView(view: View): String {
    // Only resource ids (package byte set) have entry names; ids generated at runtime do not.
    if (view.id != View.NO_ID && view.id ushr 24 != 0) {
      return view.resources.getResourceEntryName(view.id)
    }

    // For a Button with no id, inside a LinearLayout inside a FrameLayout with id root, the result
    // is "/root/LinearLayout/Button". The leading "/" is added before the loop breaks on a parent
    // that is not a View.
    val sb = StringBuilder()
    sb.insert(0, view.javaClass.simpleName)

    var current: View = view
    while (current.parent != null) {
      sb.insert(0, "/")
      val parent = current.parent
      if (parent !is View) {
        break
      }

      current = parent
      // A named ancestor does not stop the walk, which continues to the top of the hierarchy.
      if (current.id != View.NO_ID && current.id ushr 24 != 0) {
        sb.insert(0, current.resources.getResourceEntryName(current.id))
      } else {
        sb.insert(0, current.javaClass.simpleName)
      }
    }

    return sb.toString()
  }
}
