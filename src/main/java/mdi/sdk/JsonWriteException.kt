package mdi.sdk

/**
 * Writing JSON failed; unchecked, so it carries an IOException out of code that declares none.
 */
class JsonWriteException(cause: Throwable) : RuntimeException(cause)
