package mdi.sdk

import com.caltenor.ai.mdisdk.BehaviorTracker
import com.caltenor.ai.mdisdk.MobileIntelligence
import org.json.JSONException
import org.json.JSONObject

/**
 * Detects changes in field states (VGS and React Native) and reports them to the MobileIntelligence SDK.
 *
 * <p>Tracks focus changes and key events based on differences between
 * previously collected data and the current snapshot.</p>
 *
 *
 * <p>This class is <b>not thread-safe</b>. External synchronization
 * must be provided if used in a multithreaded environment.</p>
 *
 */
object FieldStateTracker {
    private val vgsFieldStates: MutableMap<String, FieldState> = HashMap<String, FieldState>()
    /**
     * Both maps keep the last state seen for each key. Each snapshot is compared against it and
     * then replaces it.
     */
    private val reactNativeStates: MutableMap<String, String> = HashMap<String, String>()

    /**
     * Processes differences between current and previously stored React Native states and records them.
     */
    fun trackReactNativeState(reactNativeStateJsonData: JSONObject) {
        val rnStateKeysIt = reactNativeStateJsonData.keys()
        // A JSONException ends the loop, so keys after the failing one are not processed in this
        // call.
        try {
            while (rnStateKeysIt.hasNext()) {
                val key = rnStateKeysIt.next()
                val currentVal = reactNativeStateJsonData.getString(key)
                // Deltas are therefore measured from the previous value. First "ab", now "abcd"
                // records +2, and a later "a" records -3.
                if (reactNativeStates.containsKey(key)) {
                    val previousVal = reactNativeStates[key]
                    // "true" and "false" in any letter case are treated as flags and never produce
                    // a key event.
                    if (!currentVal.equals("true", ignoreCase = true) && !currentVal.equals("false", ignoreCase = true)) {
                        if (previousVal != null && previousVal.length != currentVal.length) {
                            BehaviorTracker.getInstance()
                                    .recordKeyEvent(key, currentVal.length - previousVal.length)
                        }
                    }
                    // Compare states of each Field state and record value changes
                    reactNativeStates[key] = currentVal
                } else {
                    reactNativeStates[key] = currentVal
                }
            }
        } catch (e: JSONException) {
            MobileIntelligence.reportError(e)
        }
    }

    /**
     * Compares collected VGS field states with previously stored states and records differences in the MobileIntelligence SDK.
     */
    fun trackVgsState(vgsStateJsonData: JSONObject) {
        try {
            val currentState = FieldState()
            currentState.fieldName = vgsStateJsonData.getString("fieldName")
            // The results are discarded, but each call still throws if the field is missing or has
            // the wrong type. So an incomplete snapshot is rejected before anything is stored.
            vgsStateJsonData.getString("fieldType")
            currentState.contentLength = vgsStateJsonData.getInt("contentLength")
            vgsStateJsonData.getBoolean("isRequired")
            vgsStateJsonData.getBoolean("isEmpty")
            vgsStateJsonData.getBoolean("isValid")
            currentState.hasFocus = vgsStateJsonData.getBoolean("hasFocus")
            if (!vgsFieldStates.containsKey(currentState.fieldName)) {
                vgsFieldStates[currentState.fieldName] = currentState
            } else {
                val previousState = vgsFieldStates[currentState.fieldName]
                if (previousState!!.hasFocus != currentState.hasFocus) {
                    BehaviorTracker.getInstance()
                            .recordFocusEvent(currentState.fieldName, currentState.hasFocus)
                }
                if (previousState.contentLength != currentState.contentLength) {
                    BehaviorTracker.getInstance().recordKeyEvent(currentState.fieldName,
                            currentState.contentLength - previousState.contentLength)
                }
                vgsFieldStates[currentState.fieldName] = currentState
            }
        } catch (e: JSONException) {
            MobileIntelligence.reportError(e)
        }
    }
}
