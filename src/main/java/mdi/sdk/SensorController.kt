/*
 * Owns five samplers, two of them Vector3Formatter instances for the accelerometer and
 * linear-acceleration sensors, plus SingleValueFormatter, GyroscopeTracker and
 * FlaggedVector3Formatter, and starts or stops them as a group. start initializes lazily from the
 * MobileIntelligence context and reporter when needed, and does nothing if that fails. stop shuts
 * every sampler down and clears them, so the next start builds fresh ones. Failures are reported
 * through the stored reporter, or logged when none is set.
 */
package mdi.sdk

import android.content.Context
import android.hardware.Sensor
import com.caltenor.ai.mdisdk.MobileIntelligence
import com.caltenor.ai.mdisdk.sentry.SentryReporter

class SensorController() {

    var airPressure: SingleValueFormatter? = null
    var motionGravity: Vector3Formatter? = null
    var motion: Vector3Formatter? = null
    var orientation: GyroscopeTracker? = null
    var absoluteOrientation: FlaggedVector3Formatter? = null

    /**
     * True only after all five samplers were built; stop resets it.
     */
    var initialized = false
    var active = false
    var reporter: SentryReporter? = null
    // Set by the absolute-orientation sampler when the device is held upside down while typing.
    var isUpsideDownWhileTyping = false

    fun initialize(
        context: Context,
        reporter: SentryReporter
    ) {
        try {
            this.reporter = reporter
            airPressure = SingleValueFormatter(
                context,
                reporter
            )

            motionGravity = Vector3Formatter(
                context,
                reporter,
                Sensor.TYPE_ACCELEROMETER
            )

            motion = Vector3Formatter(
                context,
                reporter,
                Sensor.TYPE_LINEAR_ACCELERATION
            )

            orientation = GyroscopeTracker(
                context,
                reporter
            )

            absoluteOrientation = FlaggedVector3Formatter(
                context,
                reporter
            )
            initialized = true
        } catch (e: Throwable) {
            // initialized stays false here, though samplers built before the failure remain
            // assigned.
            reporter.report(e)
        }

    }

    fun start(shortWindow: Boolean) {
        if (!initialized) {
            if (MobileIntelligence.getContext() != null && MobileIntelligence.getReporter() != null) {
                MobileIntelligence.getContext()?.let { context ->
                    MobileIntelligence.getReporter()?.let { reporter ->

                    initialize(context, reporter)

                }
            }

        } else {
                // Reached when the context or reporter is missing; nothing is started.
                SardineLogger.debug( "Cannot initialize Sensors")
                return
            }
        }
        // Catches the case where initialize ran but failed.
        if (!initialized) {
            SardineLogger.debug( "Cannot initialize Sensors")
            return

        }
        try {
            // A throw from one sampler skips those after it; the ones already started keep
            // running.
            airPressure!!.startSampling(shortWindow)
            motionGravity!!.startSampling(shortWindow)
            motion!!.startSampling(shortWindow)
            orientation!!.startSampling(shortWindow)
            absoluteOrientation!!.startSampling(shortWindow)
        } catch (e: Throwable) {
            if (reporter != null) {
                reporter?.report(e)
            } else {
                SardineLogger.debug( "reporter is null")
            }
        }

    }

    fun stop() {
        try {
            // Any null sampler throws here, leaving the remaining fields and initialized
            // unchanged, and the error is reported.
            airPressure!!.stopSampling()
            motionGravity!!.stopSampling()
            motion!!.stopSampling()
            orientation!!.stopSampling()
            absoluteOrientation!!.stopSampling()
            airPressure = null
            motionGravity = null
            motion = null
            orientation = null
            absoluteOrientation = null
            initialized = false
        } catch (e: Throwable) {
            if (reporter != null) {
                reporter?.report(e)
            } else {
                SardineLogger.debug( "reporter is null")
            }
        }
    }

    companion object {
        /**
         * Holder for a shared controller; the class itself never sets it.
         */
        var instance: SensorController? = null
    }
}
