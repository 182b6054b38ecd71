/*
 * An unchecked exception that carries a message and no cause.
 */
package mdi.sdk

class ServerException(message: String) : RuntimeException(message)
