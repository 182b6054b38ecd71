package mdi.sdk

/**
 * body is non-null, so callers can parse it without a null check.
 */
class HttpResponse(
  val body: String,
  val statusCode: Int,
)
