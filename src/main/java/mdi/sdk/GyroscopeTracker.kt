/*
 * Reports gyroscope readings through the SensorTracker sampler, formatting each reading as
 * "false", followed by values[2], values[0] and values[1], each to four decimals with a '.'
 * decimal point.
 */
package mdi.sdk

import android.content.Context
import android.hardware.Sensor
import com.caltenor.ai.mdisdk.sentry.SentryReporter
import java.util.Locale

class GyroscopeTracker(context: Context, reporter: SentryReporter) : SensorTracker(
    context,
    reporter,
    Sensor.TYPE_GYROSCOPE
) {
    override fun formatValues(values: FloatArray) =
        "false," +
            String.format(Locale.US, "%.4f", values[2]) + "," +
            String.format(Locale.US, "%.4f", values[0]) + "," +
            String.format(Locale.US, "%.4f", values[1])
}
