package mdi.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.caltenor.ai.mdisdk.MobileIntelligence

// Tracks phone call state transitions and appends them to PhoneCallTracker.events
// as "state:timestamp" entries separated by "|".
class PhoneStateReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    try {
      val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
      if (state != null) {
        // OFFHOOK while lastState is 2 or 4 records nothing, so repeated OFFHOOK broadcasts add no
        // duplicate events.
        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
          if (PhoneCallTracker.lastState == -1) {
            // OFFHOOK without prior RINGING → outgoing call
            PhoneCallTracker.recordEvent(2)
            PhoneCallTracker.lastState = 2
          } else if (PhoneCallTracker.lastState == 3) {
            // OFFHOOK during ringing → answered
            PhoneCallTracker.recordEvent(4)
            PhoneCallTracker.lastState = 4
          }
        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
          // IDLE with lastState -1 records nothing. Codes 5 and 6 are both followed by a reset to
          // -1.
          if (PhoneCallTracker.lastState == 2) {
            // Ended an outgoing call
            PhoneCallTracker.recordEvent(5)
            PhoneCallTracker.lastState = -1
          } else if (PhoneCallTracker.lastState == 3 || PhoneCallTracker.lastState == 4) {
            // Ended answered call or missed call (ringing then idle without answer)
            PhoneCallTracker.recordEvent(6)
            PhoneCallTracker.lastState = -1
          }
        } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
          // RINGING is recorded every time, even when repeated, and always moves the state to 3.
          PhoneCallTracker.lastState = 3
          PhoneCallTracker.recordEvent(3)
        }
      }
    } catch (t: Throwable) {
      // Any failure tears the tracker down so start() can run fresh. The cleanup error is reported
      // before the original one.
      try {
        // Reset tracker state and unregister the receiver
        PhoneCallTracker.started = false
        PhoneCallTracker.lastState = -1
        context.unregisterReceiver(PhoneCallTracker.receiver)
        PhoneCallTracker.receiver = null
        PhoneCallTracker.events.clear()
      } catch (cleanupError: Throwable) {
        MobileIntelligence.reportError(cleanupError)
      }
      MobileIntelligence.reportError(t)
    }
  }
}
