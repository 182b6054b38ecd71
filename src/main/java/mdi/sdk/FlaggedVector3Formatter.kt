/*
 * Reports magnetic field and accelerometer readings through SensorTracker as a literal true flag
 * followed by three axes, each with four decimals in US number format.
 */
package mdi.sdk

import android.content.Context
import android.hardware.Sensor
import com.caltenor.ai.mdisdk.sentry.SentryReporter
import java.util.Locale

/**
 * Magnetic field (type 2) and accelerometer (type 1) sensors. Values: "true,x,y,z"
 */
class FlaggedVector3Formatter(context: Context, reporter: SentryReporter) :
    SensorTracker(context, reporter, intArrayOf(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER)) {

    override fun formatValues(values: FloatArray) = "true,%.4f,%.4f,%.4f".format(Locale.US, values[0], values[1], values[2])
}
