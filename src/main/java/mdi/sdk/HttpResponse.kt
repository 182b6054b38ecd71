/*
 * Holds an HTTP response body together with its status code.
 */
package mdi.sdk

class HttpResponse(
  @JvmField val body: String,
  val statusCode: Int,
)
