/*
 * Tracks the pressure sensor through SensorTracker and keeps only the first value of each reading.
 */
package mdi.sdk

import android.content.Context
import android.hardware.Sensor
import com.caltenor.ai.mdisdk.sentry.SentryReporter
import java.util.Locale

/**
 * Pressure (type 6). Values: a single reading
 */
class SingleValueFormatter(context: Context, reporter: SentryReporter) :
    SensorTracker(context, reporter, Sensor.TYPE_PRESSURE) {

    /**
     * Locale.US keeps '.' as the decimal separator, so 1013.256 gives "1013.26".
     */
    override fun formatValues(values: FloatArray) = "%.2f".format(Locale.US, values[0])
}
