/*
 * Hands app-state collection to DeviceInfoCollector.collectSettings and suspends until it returns.
 */
package mdi.sdk

import android.content.Context
import com.caltenor.ai.mdisdk.DeviceInfoCollector

internal suspend fun collectAppState(context: Context) {
  DeviceInfoCollector.collectSettings(context)
}
