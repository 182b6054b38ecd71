package mdi.sdk

import android.os.PowerManager

/**
 * Monitors thermal status changes and records them.
 */
object ThermalStatusMonitor {

    private var thermalListener: PowerManager.OnThermalStatusChangedListener? = null

    /**
     * Registers the thermal listener with the power manager.
     */
    fun registerThermalListener(pm: PowerManager) {
        // Thermal status listeners exist only from API 29. Catching Throwable also absorbs linkage
        // errors on older releases.
        try {
            if (thermalListener == null) {
                // The listener is built once, and later calls pass that same instance to the power
                // manager.
                thermalListener = PowerManager.OnThermalStatusChangedListener { status -> onThermalStatusChanged(status) }
            }
            thermalListener?.let { pm.addThermalStatusListener(it) }
        } catch (t: Throwable) {
            // best-effort, silently ignore
        }
    }

    /**
     * Maps thermal status codes to named states and records them.
     */
    private fun onThermalStatusChanged(status: Int) {
        // Codes outside the seven known constants are recorded as "unknown".
        when (status) {
            PowerManager.THERMAL_STATUS_NONE -> PowerState.record("normal")
            PowerManager.THERMAL_STATUS_LIGHT -> PowerState.record("light")
            PowerManager.THERMAL_STATUS_MODERATE -> PowerState.record("moderate")
            PowerManager.THERMAL_STATUS_SEVERE -> PowerState.record("severe")
            PowerManager.THERMAL_STATUS_CRITICAL -> PowerState.record("critical")
            PowerManager.THERMAL_STATUS_EMERGENCY -> PowerState.record("emergency")
            PowerManager.THERMAL_STATUS_SHUTDOWN -> PowerState.record("shutdown")
            else -> PowerState.record("unknown")
        }
    }
}
