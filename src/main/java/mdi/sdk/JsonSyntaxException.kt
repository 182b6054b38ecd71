package mdi.sdk

/**
 * JSON text that does not hold a valid value for the type being read.
 */
class JsonSyntaxException(cause: Throwable) : RuntimeException(cause)
