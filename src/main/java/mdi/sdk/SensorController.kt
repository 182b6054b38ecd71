package mdi.sdk

import android.content.Context
import com.caltenor.ai.mdisdk.MobileIntelligence
import com.caltenor.ai.mdisdk.sentry.SentryReporter

/**
 * Holds five samplers that start() builds on demand and stop() drops.
 */
class SensorController() {

    var motionSensor: SingleValueFormatter? = null
    var timedSensorFast: Vector3Formatter? = null
    var timedSensorSlow: Vector3Formatter? = null
    var locationSensor: GyroscopeTracker? = null
    var networkSensor: FlaggedVector3Formatter? = null

    var initialized = false
    var active = false
    var reporter: SentryReporter? = null
    // Set by the absolute-orientation sampler when the device is held upside down while typing.
    var isUpsideDownWhileTyping = false

    fun initialize(
        context: Context,
        reporter: SentryReporter
    ) {
        // initialized is set only after all five are built. If any constructor throws, the error
        // is captured and initialized stays false.
        try {
            this.reporter = reporter
            motionSensor = SingleValueFormatter(
                context,
                reporter
            )

            timedSensorFast = Vector3Formatter(
                context,
                reporter,
                1
            )

            timedSensorSlow = Vector3Formatter(
                context,
                reporter,
                10
            )

            locationSensor = GyroscopeTracker(
                context,
                reporter
            )

            networkSensor = FlaggedVector3Formatter(
                context,
                reporter
            )
            initialized = true
        } catch (e: Throwable) {
            reporter.report(e)
        }

    }

    fun start(enable: Boolean) {
        // Builds the samplers from the globally held context and reporter. If either is null, it
        // logs and returns.
        if (!initialized) {
            if (MobileIntelligence.getContext() != null && MobileIntelligence.getReporter() != null) {
                MobileIntelligence.getContext()?.let { context ->
                    MobileIntelligence.getReporter()?.let { reporter ->

                    initialize(context, reporter)

                }
            }

        } else {
                SardineLogger.debug( "Cannot initialize Sensors")
                return
            }
        }
        // Catches the case where initialize threw and left initialized false.
        if (!initialized) {
            SardineLogger.debug( "Cannot initialize Sensors")
            return

        }
        try {
            // If one sampler throws, the later ones are not started.
            motionSensor!!.startSampling(enable)
            timedSensorFast!!.startSampling(enable)
            timedSensorSlow!!.startSampling(enable)
            locationSensor!!.startSampling(enable)
            networkSensor!!.startSampling(enable)
        } catch (e: Throwable) {
            if (reporter != null) {
                reporter?.report(e)
            } else {
                SardineLogger.debug( "reporter is null")
            }
        }

    }

    fun stop() {
        // References are cleared only after all five stop calls return, so the next start() builds
        // fresh samplers.
        try {
            motionSensor!!.stopSampling()
            timedSensorFast!!.stopSampling()
            timedSensorSlow!!.stopSampling()
            locationSensor!!.stopSampling()
            networkSensor!!.stopSampling()
            motionSensor = null
            timedSensorFast = null
            timedSensorSlow = null
            locationSensor = null
            networkSensor = null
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
        var instance: SensorController? = null
    }
}
