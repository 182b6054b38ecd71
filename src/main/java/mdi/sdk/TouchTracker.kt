package mdi.sdk

import android.view.MotionEvent
import android.view.View
import java.util.Locale

/**
 * Holds the touch buffers of the session. Entries are separated by "|": touchBuffer gets
 * "<millis>,<x>,<y>" for every finger put down, gestureBuffer gets
 * "<millis>,<durationMs>,<startX>,<startY>,<endX>,<endY>" when the gesture ends (up or cancel).
 * Example: a tap at (10, 20) gives "1000,10,20" and "1000,80,10,20,10,20".
 */
class TouchTracker {

    @JvmField
    val touchBuffer = StringBuilder()

    @JvmField
    val gestureBuffer = StringBuilder()

    private var gestureStartMillis = 0L
    private var gestureStartX = 0
    private var gestureStartY = 0

    @Synchronized
    fun record(event: MotionEvent) {
        val index = event.actionIndex
        val x = event.getX(index).toInt()
        val y = event.getY(index).toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    gestureStartMillis = System.currentTimeMillis()
                    gestureStartX = x
                    gestureStartY = y
                }
                append(touchBuffer, String.format(Locale.US, "%d,%d,%d", System.currentTimeMillis(), x, y))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> append(
                gestureBuffer,
                String.format(
                    Locale.US, "%d,%d,%d,%d,%d,%d", gestureStartMillis,
                    event.eventTime - event.downTime, gestureStartX, gestureStartY, x, y
                )
            )
        }
    }

    private fun append(buffer: StringBuilder, entry: String) {
        if (buffer.isNotEmpty()) {
            buffer.append("|")
        }
        buffer.append(entry)
    }

    companion object {
        @JvmField
        var instance: TouchTracker? = null

        /**
         * The view's current OnTouchListener. Android has no getter for it, so it is read from
         * View.mListenerInfo by reflection; null when none is set.
         */
        @JvmStatic
        fun getTouchListener(view: View): View.OnTouchListener? {
            val infoField = View::class.java.getDeclaredField("mListenerInfo")
            infoField.isAccessible = true
            val listenerInfo = infoField.get(view) ?: return null
            val listenerField = listenerInfo.javaClass.getDeclaredField("mOnTouchListener")
            listenerField.isAccessible = true
            return listenerField.get(listenerInfo) as View.OnTouchListener?
        }
    }
}
