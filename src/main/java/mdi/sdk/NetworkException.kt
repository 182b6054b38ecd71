/*
 * An unchecked exception that only wraps a cause; its message is the cause's toString().
 */
package mdi.sdk

class NetworkException(cause: Throwable) : RuntimeException(cause)
