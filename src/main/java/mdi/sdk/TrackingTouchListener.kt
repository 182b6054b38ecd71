package mdi.sdk

import android.view.MotionEvent
import android.view.View
import com.caltenor.ai.mdisdk.MobileIntelligence

/**
 * Records each event into the tracker, then hands it to the listener the view had before, whose
 * result is returned (false without one, so the view handles the event as before).
 */
class TrackingTouchListener(
    private val tracker: TouchTracker,
    private val existing: View.OnTouchListener?
) : View.OnTouchListener {

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        try {
            tracker.record(event)
        } catch (t: Throwable) {
            MobileIntelligence.reportError(t)
        }
        return existing?.onTouch(view, event) ?: false
    }
}
