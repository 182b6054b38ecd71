/*
 * Records typing, focus and clipboard behaviour on an app's EditText fields. scanActivityEditTexts
 * walks an activity's view tree and hands each EditText to registerField, which attaches a focus
 * wrapper and a text watcher keyed by view path. onTextChanged turns each change into a length
 * delta that recordKeyEvent logs, and checks the clipboard for pastes. updateClipboardTracking
 * adds or removes the clipboard listener as options change. All callers share one instance from
 * getInstance, and ActivityLifecycleTracker prunes trackedFields when an activity is destroyed.
 */
package com.caltenor.ai.mdisdk

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.caltenor.ai.mdisdk.componenets.SardineEditText
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import mdi.sdk.MapUtils
import mdi.sdk.SensorController
import mdi.sdk.ViewPathUtil

/**
 * Singleton store for key, focus and clipboard events on tracked EditText fields. Each log is kept
 * as a list of strings and exported joined with "|" (clipboard events with ";").
 */
class BehaviorTracker {

  @JvmField
  val keyEvents: MutableList<String> = arrayListOf<String>()
  var lastKeyTime: Long = 0
  @JvmField
  val trackedFields: MutableList<TrackedField> = arrayListOf<TrackedField>()
  @JvmField
  val focusEvents: MutableList<String> = arrayListOf<String>()
  val clipboardEvents: MutableList<String> = arrayListOf<String>()
  /**
   * Last seen text length per view path, so onTextChanged can log the change rather than the
   * total.
   */
  val fieldLengths: MutableMap<String, Int> = HashMap()
  @JvmField
  var lastFocusedField = ""
  @JvmField
  var lastDeleteTime: Long = 0
  @JvmField
  var lastCopyTime: Long = 0
  var lastFocusTime: Long = 0
  var clipboardListening = false
  @JvmField
  var clipboardManager: ClipboardManager? = null
  /**
   * Latches true the first time a field's whole text equals "mdisig"; nothing here resets it.
   */
  @JvmField
  var mdisigSeen = false

  /**
   * The first entry is the absolute time of the first focus event; each later entry is
   * "delta,f|b,path".
   */
  @get:Synchronized
  val focusLog: String
    get() {
      return MapUtils.joinWithSeparator("|", focusEvents)
    }

  /**
   * Empty below Android 9; otherwise each autofilled field adds "0,<path>,<length>", e.g. path a
   * holding 5 characters gives "0,a,5". A failure on any field empties the whole result instead of
   * skipping that field.
   */
  fun getAutofillData(): String {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return ""
    val autofilledFields: MutableList<String> = ArrayList<String>()
    for (field in trackedFields) {
      try {
        val methodIsAutofilled = View::class.java.getMethod("isAutofilled")
        val isAutofilled = methodIsAutofilled.invoke(field.field.get()) as Boolean
        if (isAutofilled) {
          val valueLength = field.field.get()!!.text.length
          autofilledFields.add(String.format(Locale.US, "0,%s,%d", field.viewPath, valueLength))
        }
      } catch (nsme: NoSuchMethodException) {
        // isAutofilled is not available on this platform version
        return ""
      } catch (error: Throwable) {
        MobileIntelligence.reportError(error)
        return ""
      }
    }
    return MapUtils.joinWithSeparator("|", autofilledFields)
  }

  @get:Synchronized
  val keyLog: String
    get() {
      return MapUtils.joinWithSeparator("|", keyEvents)
    }

  /**
   * Listening needs both enableBehaviorBiometrics and enableClipboardTracking; the
   * clipboardListening flag keeps the listener from being added twice or removed when it was never
   * added.
   */
  fun updateClipboardTracking(context: Context?, options: Options) {
    if (options.enableBehaviorBiometrics && options.enableClipboardTracking) {
      if (!clipboardListening) {
        clipboardListening = true
        clipboardManager =
          context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager?.addPrimaryClipChangedListener(clipboardListener)
      }
    } else {
      if (clipboardListening) {
        clipboardListening = false
        clipboardManager?.removePrimaryClipChangedListener(clipboardListener)
        // The paste checks test clipboardManager, so they stop with the listener.
        clipboardManager = null
      }
    }
  }

  /**
   * Duplicates are judged by activity name and view path, not by the EditText object, so a new
   * view at a known path is not wrapped again.
   */
  fun registerField(activityName: String?, viewPath: String?, field: EditText) {
    // Already registered? Don't add it again.
    for (trackedField in trackedFields) {
      if (trackedField.activityName == activityName
        && trackedField.viewPath == viewPath
      ) {
        return
      }
    }
    trackedFields.add(TrackedField(activityName, viewPath, field))
    // Focus listener
    val originalFocusListener = field.onFocusChangeListener
    field.onFocusChangeListener = FocusChangeWrapper(this, originalFocusListener)
    // Text change listener
    field.addTextChangedListener(TextChangeWatcher(this, viewPath))
  }

  /**
   * The first event also stores the absolute time and resets lastFocusTime, so its delta is about
   * 0: focus at 1000 ms gives "1000" and "0,f,p", and a blur at 1250 ms then adds "250,b,p".
   */
  fun recordFocusEvent(viewPath: String, focused: Boolean) {
    if (focusEvents.isEmpty()) {
      focusEvents.add(System.currentTimeMillis().toString())
      lastFocusTime = System.currentTimeMillis()
    }
    val lastDiff: Long = System.currentTimeMillis() - lastFocusTime
    // Format is: <time_delta>,<code>,<data>
    focusEvents.add(
      String.format(
        Locale.US,
        "%d,%s,%s",
        lastDiff,
        if (focused) "f" else "b",
        viewPath
      )
    )
    lastFocusTime = System.currentTimeMillis()
    if (focused) {
      lastFocusedField = viewPath
    }
  }

  /**
   * Makes sure the shared SensorController exists and starts it on every key event, then logs with
   * the same delta scheme as recordFocusEvent.
   */
  fun recordKeyEvent(viewPath: String, keyCode: Int) {
    if (SensorController.instance == null) {
      SensorController.instance = SensorController()
    }
    SensorController.instance!!.start(true)
    if (keyEvents.isEmpty()) {
      keyEvents.add(System.currentTimeMillis().toString())
      lastKeyTime = System.currentTimeMillis()
    }
    val lastDiff: Long = System.currentTimeMillis() - lastKeyTime
    // Format is: <time_delta>,<key_code>,<data>
    keyEvents.add(String.format(Locale.US, "%d,%d,%s", lastDiff, keyCode, viewPath))
    lastKeyTime = System.currentTimeMillis()
  }

  /**
   * The logged key code is the change in text length: a field first seen as "ab" logs 2, then
   * "abc" logs 1, then "" logs -3, which also sets lastDeleteTime.
   */
  fun onTextChanged(viewPath: String, value: String) {
    // Convert to cumulative length
    val keyCode = if (!fieldLengths.containsKey(viewPath)) {
      // Initial string length
      value.length
    } else {
      value.length - fieldLengths[viewPath]!!
    }
    if (!mdisigSeen && value == "mdisig") {
      mdisigSeen = true
    }
    recordKeyEvent(viewPath, keyCode)
    // Log pastes of more than 2 characters
    if (keyCode > 2 && clipboardManager != null && clipboardManager?.hasPrimaryClip() == true) {
      val clip = clipboardManager!!.primaryClip
      if (clip != null && clip.itemCount > 0) {
        for (i in 0 until clip.itemCount) {
          val clipValue = clip.getItemAt(i).text
          if (clipValue.toString() == value) {
            recordClipboardEvent(viewPath, 2, value.length)
          }
        }
      }
    } else if (keyCode < -2) {
      lastDeleteTime = System.currentTimeMillis()
    }
    fieldLengths[viewPath] = value.length
  }

  /**
   * Type 1 logs "cp" and sets lastCopyTime, 3 logs "mv", other types log "p"; entries are
   * "code|millis|path|length" with an absolute time, unlike the key and focus logs.
   */
  fun recordClipboardEvent(viewPath: String?, eventType: Int, length: Int) {
    // Event code is cp (copy), p (paste) or mv (cut).
    val eventCode = if (eventType == 1) "cp" else if (eventType == 3) "mv" else "p"
    clipboardEvents.add(
      String.format(
        Locale.US,
        "%s|%d|%s|%d",
        eventCode,
        System.currentTimeMillis(),
        viewPath,
        length
      )
    )
    if (eventType == 0) {
      throw NullPointerException()
    }
    if (eventType == 1) { // copy
      lastCopyTime = System.currentTimeMillis()
    }
  }

  /**
   * Breadth-first walk from the decor view's root; each EditText is registered under the
   * activity's full class name and its ViewPathUtil path, and is not searched further.
   */
  fun scanActivityEditTexts(activity: Activity) {
    val activityName: String = activity.javaClass.name
    val rawRootView: View = activity.window.decorView.rootView
    if (rawRootView !is ViewGroup) {
      MobileIntelligence.reportError(Error("root view is not viewgroup: ${rawRootView.javaClass.name}"))
      return
    }

    // BFS
    val list: Queue<ViewGroup> = LinkedList()
    list.add(rawRootView)
    while (!list.isEmpty()) {
      val parent = list.poll()
      for (i in 0 until parent.childCount) {
        val child = parent.getChildAt(i)
        // Tested before the EditText branch, so these views are neither registered nor descended
        // into.
        if (child is SardineEditText) continue
        if (child is EditText) {
          val elementId = ViewPathUtil.describeView(child)
          registerField(activityName, elementId, child)
        } else if (child is ViewGroup) {
          list.add(child)
        }
      }
    }
  }

  companion object {

    // Singleton
    private var instance: BehaviorTracker? = null

    /**
     * Synchronized lazy creation, so concurrent first calls still share one tracker.
     */
    @JvmStatic
    @Synchronized
    fun getInstance(): BehaviorTracker {
      if (instance == null) {
        instance = BehaviorTracker()
      }
      return instance!!
    }
  }

  // Clipboard listener
  val clipboardListener = ClipboardListener(this)
}
