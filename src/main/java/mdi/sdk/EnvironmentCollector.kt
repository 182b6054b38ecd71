package mdi.sdk

import android.content.Context
import com.caltenor.ai.mdisdk.DeviceInfoCollector

/**
 * Hands telephony collection to DeviceInfoCollector.collectTelephony and suspends until it
 * returns.
 */
internal suspend fun collectEnvironment(context: Context) {
  DeviceInfoCollector.collectTelephony(context)
}
