/*
 * Formats any three-axis sensor the caller selects as x,y,z with four decimals each.
 */
package mdi.sdk

import android.content.Context
import com.caltenor.ai.mdisdk.sentry.SentryReporter
import java.util.Locale

/**
 * Generic three-axis sensor formatter — Values: "x,y,z"
 */
class Vector3Formatter(context: Context, reporter: SentryReporter, sensorType: Int) :
    SensorTracker(context, reporter, sensorType) {

    /**
     * Given 0.1, -9.81 and 0, this produces "0.1000,-9.8100,0.0000".
     */
    override fun formatValues(values: FloatArray) = "%.4f,%.4f,%.4f".format(Locale.US, values[0], values[1], values[2])
}
