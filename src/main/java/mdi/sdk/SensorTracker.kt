/*
 * Samples one or more sensors into preallocated arrays and renders them as a '|'-separated record
 * string. startSampling registers the listener, onSensorChanged throttles and stores readings
 * until its window's limit is reached and then unregisters, and flushRecords renders and resets
 * the stored count. Subclasses differ only through formatValues and through type checks for
 * FlaggedVector3Formatter and GyroscopeTracker, which switch on timestamp conversion and, for
 * FlaggedVector3Formatter, orientation computation. State is kept in plain fields, with no
 * locking.
 */
package mdi.sdk

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import com.caltenor.ai.mdisdk.sentry.SentryReporter
import java.util.Locale

/**
 * Base sampler for one or more sensors. Up to maxSamples readings of at most three floats each are
 * held in flat arrays and rendered by flushRecords. FlaggedVector3Formatter and GyroscopeTracker store
 * wall-clock offsets from a base time; other subclasses store the gap since the previous kept
 * event.
 */
abstract class SensorTracker : SensorEventListener {

    val sensorManager: SensorManager
    val sensors: Array<Sensor?>
    private val reporter: SentryReporter

    private val sampleTimestamps: LongArray
    private val sampleValues: FloatArray

    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    private var accelerometerValues: FloatArray? = null
    private var magneticValues: FloatArray? = null

    private var sampleTarget = 0
    private var sampleCount = 0
    private var lastEventTimestamp = 0L
    private var active = false
    private var finishRequested = false
    private var longWindow = false
    private var baseTimeMillis = 0L

    /**
     * Equals longSampleLimit plus extraSamples, so a long window fills exactly every slot before
     * it stops.
     */
    private val maxSamples = 230
    private val longSampleLimit = 200
    private val shortSampleLimit = 10

    /**
     * Minimum milliseconds between kept readings. The fast value is used until the target is
     * reached, and the slow value is used after that in long windows.
     */
    private val fastDelayMs = 200
    private val slowDelayMs = 5000
    private var currentDelayMs = fastDelayMs
    private val extraSamples = 30

    constructor(context: Context, reporter: SentryReporter, sensorType: Int) : this(
        context,
        reporter,
        intArrayOf(sensorType)
    )

    /**
     * Stops at the first sensor type the device lacks, so that slot and every later slot stay
     * null.
     */
    constructor(context: Context, reporter: SentryReporter, sensorTypes: IntArray) {
        this.reporter = reporter
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensors = arrayOfNulls(sensorTypes.size)
        sampleTimestamps = LongArray(maxSamples)
        sampleValues = FloatArray(maxSamples * 3)
        for (index in sensorTypes.indices) {
            sensors[index] = sensorManager.getDefaultSensor(sensorTypes[index])
            if (sensors[index] == null) {
                SardineLogger.debug(
                    "OptimizedSensorValueTracker: sensor with type " + sensorTypes[index] + " does not exist"
                )
                break
            }
        }
    }

    fun startSampling(shortWindow: Boolean) {
        // A second start does not restart sampling. A short-window request made while sampling is
        // running only sets finishRequested, which enables the upside-down check.
        if (active) {
            if (shortWindow) {
                finishRequested = true
            }
            return
        }
        currentDelayMs = fastDelayMs
        active = true
        sampleCount = 0
        if (shortWindow) {
            sampleTarget = shortSampleLimit
            longWindow = false
        } else {
            sampleTarget = longSampleLimit
            longWindow = true
        }
        for (sensor in sensors) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun stopSampling() {
        try {
            active = false
            finishRequested = false
            sensorManager.unregisterListener(this)
        } catch (t: Throwable) {
            reporter.report(t)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    override fun onSensorChanged(event: SensorEvent) {
        try {
            // A short window stops at 10 kept readings. A long window keeps going at the 5000 ms
            // gap after 200 and stops at 230.
            if (sampleCount >= sampleTarget) {
                if (longWindow) {
                    if (currentDelayMs != slowDelayMs) {
                        currentDelayMs = slowDelayMs
                    }
                    if (sampleCount >= sampleTarget + extraSamples) {
                        stopSampling()
                        return
                    }
                } else {
                    stopSampling()
                    return
                }
            }
            // Sensor timestamps are nanoseconds since boot; the wall-clock trackers convert them to epoch milliseconds.
            if (baseTimeMillis == 0L) {
                // Converts nanoseconds since boot to epoch milliseconds by adding the current gap
                // between the wall clock and elapsedRealtime. For example, 5,000,000,000 ns with a
                // gap of 1,000,000 ms gives 1,005,000.
                baseTimeMillis =
                    if (this is FlaggedVector3Formatter || this is GyroscopeTracker) {
                        event.timestamp / 1000 / 1000 + (System.currentTimeMillis() - SystemClock.elapsedRealtime())
                    } else {
                        event.timestamp / 1000 / 1000
                    }
                lastEventTimestamp = event.timestamp
            }
            // Wall-clock trackers measure from the fixed baseTimeMillis. Once currentDelayMs has
            // passed since the first event, every later event passes the gap check. The other
            // trackers measure from the last kept event.
            val elapsedMillis =
                if (this is FlaggedVector3Formatter || this is GyroscopeTracker) {
                    event.timestamp / 1000 / 1000 + (System.currentTimeMillis() - SystemClock.elapsedRealtime()) - baseTimeMillis
                } else {
                    (event.timestamp - lastEventTimestamp) / 1000 / 1000
                }
            // Events arriving sooner are dropped without counting. For example, at the 200 ms gap,
            // an event 150 ms after the last kept one is skipped.
            if (elapsedMillis < currentDelayMs) {
                return
            }
            if (this is FlaggedVector3Formatter) {
                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    accelerometerValues = event.values
                }
                if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    magneticValues = event.values
                }
                val accelerometer = accelerometerValues
                val magnetic = magneticValues
                // Both an accelerometer reading and a magnetometer reading are needed since the
                // last stored sample, so the first reading alone returns here.
                if (accelerometer == null || magnetic == null) {
                    return
                }
                for (index in rotationMatrix.indices) {
                    rotationMatrix[index] = 0f
                }
                for (index in orientationAngles.indices) {
                    orientationAngles[index] = 0f
                }
                SensorManager.getRotationMatrix(rotationMatrix, null, accelerometer, magnetic)
                // getOrientation fills azimuth, pitch and roll in radians, in that order, from the
                // rotation matrix.
                SensorManager.getOrientation(rotationMatrix, orientationAngles)
                val values = orientationAngles
                // Guards against writing past the arrays. Each sample takes three consecutive
                // float slots, starting at sampleCount * 3.
                if (sampleCount < maxSamples) {
                    sampleTimestamps[sampleCount] = elapsedMillis
                    val count = minOf(3, values.size)
                    for (index in 0 until count) {
                        sampleValues[sampleCount * 3 + index] = values[index]
                    }
                }
                // Flags the shared SensorController only in a short-window request, when pitch is
                // at least π/4 and roll is at most 3π/4 radians.
                if (finishRequested && orientationAngles.size >= 3 && orientationAngles[1] >= 0.7853981633974483 && orientationAngles[2] <= 2.356194490192345) {
                    if (SensorController.instance == null) {
                        SensorController.instance = SensorController()
                    }
                    SensorController.instance!!.isUpsideDownWhileTyping = true
                }
                // Cleared so that the next sample needs a fresh pair of readings.
                accelerometerValues = null
                magneticValues = null
            } else {
                val values = event.values
                if (sampleCount < maxSamples) {
                    sampleTimestamps[sampleCount] = elapsedMillis
                    val count = minOf(3, values.size)
                    for (index in 0 until count) {
                        sampleValues[sampleCount * 3 + index] = values[index]
                    }
                }
            }
            // Updated only for kept events, so dropped events do not reset the gap.
            lastEventTimestamp = event.timestamp
            sampleCount++
        } catch (t: Throwable) {
            stopSampling()
            reporter.report(t)
        }
    }

    /**
     * Output is "base|t,values|t,values". For example, base 1000 with two samples gives
     * "1000|0,...|250,...". Returns "" when nothing was kept.
     */
    fun flushRecords(): String {
        if (sampleCount == 0) {
            return ""
        }
        val builder = StringBuilder()
        builder.append(baseTimeMillis).append("|")
        for (index in 0 until sampleCount) {
            val timestamp = sampleTimestamps[index]
            val base = index * 3
            // Always reads three slots. Slots a sensor did not fill keep whatever was stored there
            // earlier, which is initially 0.
            val values = floatArrayOf(
                sampleValues[base],
                sampleValues[base + 1],
                sampleValues[base + 2]
            )
            builder.append(
                String.format(
                    Locale.US,
                    "%d,%s",
                    timestamp,
                    formatValues(values)
                )
            )
            if (index < sampleCount - 1) {
                builder.append("|")
            }
        }
        // Only the wall-clock trackers recompute their base on the next event. The others keep the
        // earlier base.
        if (this is FlaggedVector3Formatter || this is GyroscopeTracker) {
            baseTimeMillis = 0L
        }
        // Resets the count but does not unregister the listener, so any sampling still running
        // continues filling from slot 0.
        sampleCount = 0
        return builder.toString()
    }

    /**
     * Receives the three stored floats of one sample and returns the text that follows its
     * timestamp and comma.
     */
    protected abstract fun formatValues(values: FloatArray): String
}
