/*
 * Records network signals into DeviceInfoCollector in a fixed order: wifi details, then proxy and
 * VPN results wrapped in small JSON objects, then open ports, IPv4 and IPv6 addresses, network
 * type and subscriptions.
 */
package mdi.sdk

import android.content.Context
import com.caltenor.ai.mdisdk.DeviceInfoCollector
import com.caltenor.ai.mdisdk.MobileIntelligence
import org.json.JSONException
import org.json.JSONObject

internal suspend fun collectNetworkSignals(context: Context) {
  DeviceInfoCollector.collectWifiInfo(context)

  val jsonProxy = JSONObject()
  try {
    // If the put fails, the error is reported and the empty object is still stored under "proxy".
    // The same holds for "vpn" below.
    jsonProxy.put("detectUserProxy", DeviceInfoCollector.getProxyInfo(context))
  } catch (e: JSONException) {
    MobileIntelligence.reportError(e)
  }
  DeviceInfoCollector.putValue(jsonProxy, "proxy")

  val jsonVpn = JSONObject()
  try {
    jsonVpn.put("detectVpn", DeviceInfoCollector.getTunnelInterfaceType())
  } catch (e: JSONException) {
    MobileIntelligence.reportError(e)
  }
  DeviceInfoCollector.putValue(jsonVpn, "vpn")

  DeviceInfoCollector.collectOpenPorts()
  // The result for false is stored as ipv4 and the result for true as ipv6.
  DeviceInfoCollector.putValue(DeviceInfoCollector.getIpAddress(false), "ipv4")
  DeviceInfoCollector.putValue(DeviceInfoCollector.getIpAddress(true), "ipv6")

  DeviceInfoCollector.collectNetworkType(context)
  DeviceInfoCollector.collectSubscriptions(context)
}
