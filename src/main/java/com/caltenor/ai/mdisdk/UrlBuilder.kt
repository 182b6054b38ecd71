/*
 * Builds the SDK's endpoint URLs from Options without keeping any state: config and events URLs
 * share buildApiHost, while the pixel and bg image URIs have their own builders returning a
 * Uri.Builder. Each builder prefers a subdomain from the options, and otherwise prefixes the base
 * hostname, or "api-host.example" when none is set, with a scheme, an environment label and, in
 * some cases, a region.
 */
package com.caltenor.ai.mdisdk

import android.net.Uri

internal abstract class UrlBuilder {

  companion object {

    @JvmStatic
    fun buildConfigUrl(options: Options): String {
      return buildApiHost(options) + "/v1/config"
    }

    @JvmStatic
    fun buildEventsUrl(options: Options): String {
      return buildApiHost(options) + "/v1/events/android-sdk"
    }

    @JvmStatic
    fun buildApiHost(options: Options): String {
      val apiBuilder = StringBuilder()
      val apiSubdomain = options.apiSubdomain

      if (apiSubdomain != null && apiSubdomain.length > 1) {
        apiBuilder.append("https://").append(options.apiSubdomain)
      } else {
        val hostname =
          if ((options.baseUrl == null || options.baseUrl.isEmpty())) "api-host.example" else options.baseUrl
        apiBuilder.append(hostname)
        val urlPrefix: String
        val regionPrefix = when (options.region) {
          Options.Region.EU -> ".eu"
          Options.Region.CA -> ".ca"
          Options.Region.AU -> ".au"
          Options.Region.IN -> ".in"
          else -> ""
        }
        // Region suffix passed to the host format
        var regionArg = ""
        when (options.environment) {
          SardineEnvironment.PRODUCTION -> {
            urlPrefix = "https://api%s."
            regionArg = when (options.region) {
              // Production rejects a null region, while sandbox and dev accept one.
              null -> throw NoWhenBranchMatchedException()
              Options.Region.EU -> ".eu"
              Options.Region.CA -> ".ca"
              Options.Region.AU -> ".au"
              Options.Region.IN -> ".in"
              else -> regionPrefix
            }
          }
          SardineEnvironment.SANDBOX -> {
            urlPrefix = "https://api.sandbox."
            // The sandbox prefix has no placeholder, so String.format ignores this argument and
            // sandbox hosts carry no region.
            regionArg = regionPrefix
          }
          else /* SardineEnvironment.DEV */ -> {
            urlPrefix = "https://api.dev."
          }
        }
        apiBuilder.insert(0, String.format(urlPrefix, regionArg))
      }

      return apiBuilder.toString()
    }

    @JvmStatic
    fun buildPixelUri(options: Options): Uri.Builder {
      val urlBuilder = StringBuilder()
      // Pixel track subdomain overrides all other url options.
      if (options.pixelSubdomain != null && options.pixelSubdomain.length > 1) {
        urlBuilder
          .append("https://")
          .append(options.pixelSubdomain)
          .append("/v1/b.png")
      } else {
        val hostname =
          if ((options.baseUrl == null || options.baseUrl.isEmpty())) "api-host.example" else options.baseUrl
        urlBuilder.append(hostname).append("/v1/b.png")
        val urlPrefix: String
        val regionPrefix: String = when (options.region) {
          Options.Region.EU -> ".eu"
          Options.Region.CA -> ".ca"
          Options.Region.AU -> ".au"
          Options.Region.IN -> ".in"
          else -> ""
        }
        when (options.environment) {
          SardineEnvironment.PRODUCTION -> {
            urlPrefix = "https://p%s."
          }
          SardineEnvironment.SANDBOX -> {
            urlPrefix = if (options.region == Options.Region.EU) {
              "https://p.sandbox%s."
            } else {
              "https://p.sandbox."
            }
          }
          else /* SardineEnvironment.DEV */ -> {
            urlPrefix = "https://p.dev."
          }
        }
        // Prefixes without a placeholder drop the region argument.
        urlBuilder.insert(0, String.format(urlPrefix, regionPrefix))
      }
      return Uri.parse(urlBuilder.toString()).buildUpon()
    }

    /*
     * Builds the bg.png URI for the given client data ID
     */
    @JvmStatic
    fun buildBgUri(clientDataId: String, options: Options): Uri.Builder {
      val hostname =
        if ((options.baseUrl == null || options.baseUrl.isEmpty())) "api-host.example" else options.baseUrl
      val finalUri = StringBuilder(hostname).append("/bg.png")
      val subdomain = options.dnsSubdomain
      if (subdomain.length > 0) {
        val subUrl = "https://$clientDataId.${options.dnsSubdomain}/bg.png"
        return Uri.parse(subUrl).buildUpon()
      }

      // Use hostname to differentiate between PROD/SANDBOX/DEV
      if (SardineEnvironment.PRODUCTION == options.environment) {
        finalUri.insert(0, "https://$clientDataId.d.")
      } else if (SardineEnvironment.SANDBOX == options.environment) {
        finalUri.insert(0, "https://$clientDataId.d.sandbox.")
      } else {
        finalUri.insert(0, "https://$clientDataId.d.dev.")
      }
      return Uri.parse(finalUri.toString()).buildUpon()
    }
  }
}
