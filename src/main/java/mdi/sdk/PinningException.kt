package mdi.sdk

import java.io.IOException

/**
 * An IOException, so callers treat a failed pin check as a failed connection.
 */
class PinningException(message: String, cause: Throwable) : IOException(message, cause)
