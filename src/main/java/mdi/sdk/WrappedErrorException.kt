/*
 * Wraps a java.lang.Error as the cause of an unchecked RuntimeException.
 */
package mdi.sdk

class WrappedErrorException(cause: Error) : RuntimeException(cause)
