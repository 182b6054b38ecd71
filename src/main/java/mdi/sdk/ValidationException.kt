package mdi.sdk

/**
 * Carries the message of the Error it wraps, e.g. "Options should not be null".
 */
class ValidationException(cause: Error) : Exception(cause.message, cause)
