/*
 * Sends a text body as an HTTPS POST with certificate pinning and returns the response body
 * together with its status code. post is the plain entry point. postRequest can send the body
 * through gzipEncode, which gzips it and then XORs each byte with its index. Each response line is
 * trimmed by trimLine, and the lines are joined with no separator, so line breaks in the response
 * are lost.
 */
package mdi.sdk

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection

object HttpRequests {
  @Throws(IOException::class)
  fun post(endpoint: String, body: String, clientId: String): HttpResponse {
    // Converts a NetworkException into IOException, so callers of post handle a single exception
    // type.
    try {
      return postRequest(endpoint, body, clientId, false)
    } catch (f: NetworkException) {
      throw IOException(f)
    }
  }

  @JvmStatic
  @Throws(IOException::class)
  fun postRequest(endpoint: String?, body: String, clientId: String?, compress: Boolean): HttpResponse {
    // The endpoint must be an https URL: for plain http the HttpsURLConnection cast below throws
    // ClassCastException.
    val urlConnection = URL(endpoint).openConnection() as HttpURLConnection
    val sdkVersion = "1.3.0"
    try {
      // Specify http method
      urlConnection.requestMethod = "POST"
      urlConnection.setRequestProperty("X-SDK-VERSION", sdkVersion)
      urlConnection.setRequestProperty("Accept", "application/json")
      urlConnection.setRequestProperty("Accept-Encoding", "identity")
      urlConnection.setRequestProperty("Sardine-Client-Id", clientId)
      // Only connecting has a 5000 ms limit; no read timeout is set here.
      urlConnection.connectTimeout = 5000

      // Send information
      urlConnection.doOutput = true
      // Pinning is applied before getOutputStream opens the connection, so it covers this request.
      CertificatePinner.enforcePins(urlConnection as HttpsURLConnection)

      val os = urlConnection.getOutputStream()
      val bodyBytes = if (compress) gzipEncode(body) else body.toByteArray(Charset.forName("utf-8"))
      os.write(bodyBytes, 0, bodyBytes.size)

      // Read response
      val statusCode = urlConnection.responseCode
      // getInputStream throws for 4xx/5xx, so the error body is read instead and the status code
      // is returned to the caller.
      // An error without a body has no error stream: its status is returned with an empty body.
      val inputStream =
          if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            urlConnection.errorStream ?: return HttpResponse("", statusCode)
          } else {
            urlConnection.getInputStream()
          }

      val reader = InputStreamReader(inputStream, "utf-8")
      val response = BufferedReader(reader)
      var inputLine: String?
      val rawResponse = StringBuilder()

      // readLine drops line terminators, and each line is trimmed before it is appended, so the
      // lines " {" and " \"ok\":true " become {"ok":true}.
      while (response.readLine().also { inputLine = it } != null) {
        rawResponse.append(trimLine(inputLine))
      }
      return HttpResponse(rawResponse.toString(), statusCode)
    } finally {
      // Runs on every path, including the early return for an error with no body.
      urlConnection.disconnect()
    }
  }

  @Throws(NetworkException::class)
  fun gzipEncode(blob: String): ByteArray {
    try {
      val blobBytes = blob.toByteArray(Charset.forName("UTF-8"))
      val bos = ByteArrayOutputStream()
      val gzipOS = GZIPOutputStream(bos)
      // use closes the gzip stream before bos is read; without that the gzip trailer would be
      // missing. The masking key is the index modulo 256: byte 0x1F at index 1 becomes 0x1E, and
      // index 257 uses key 1 again.
      gzipOS.use { gos -> gos.write(blobBytes) }
      // XOR every byte with its position (pos & 0xFF)
      val rawBytes = bos.toByteArray()
      val encryptedBytes = kotlin.ByteArray(rawBytes.size)
      for (i in rawBytes.indices) {
        encryptedBytes[i] = (rawBytes.get(i).toInt() xor i and 0xFF).toByte()
      }
      return encryptedBytes
    } catch (e: IOException) {
      throw NetworkException(e)
    }
  }

  /** Trims characters with a code of 32 or less from both ends of the line. */
  internal fun trimLine(line: String?): String {
    // A null line throws. The scan moves start forward past leading characters, then moves end
    // back past trailing ones. An empty or all-whitespace line leaves start past end and returns
    // "", and "\t ab \n" gives "ab".
    var start = 0
    var end = line!!.length - 1
    var startFound = false
    while (start <= end) {
      val index = if (startFound == false) start else end
      val match = line.get(index).code <= 32
      if (startFound == false) {
        if (match == false) startFound = true else start++
      } else {
        if (match == false) break else end--
      }
    }
    return line.subSequence(start, end + 1).toString()
  }
}
