package mdi.sdk

/**
 * Thermal states that ThermalStatusMonitor records, kept for the next device data collection
 * ("pa207").
 */
object PowerState {
  val state: StringBuilder = StringBuilder()

  /**
   * Entries are "name:millis" with '|' only between entries, as PhoneCallTracker's events: for
   * example "light:100|normal:250".
   */
  fun record(name: String) {
    if (state.length > 0) {
      state.append("|")
    }
    state.append(name)
        .append(":")
        .append(System.currentTimeMillis())
  }
}
