package mdi.sdk

/**
 * Values come from the remote config. ConfigFetcher supplies fallback values on any failure.
 */
class RemoteConfig(
        // Report errors using this url
        @JvmField val errorReportingUrl: String,

        // Whether netstat data is used
        @JvmField val useNetstat: Boolean
)
