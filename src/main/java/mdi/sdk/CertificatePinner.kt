/*
 * Enforces public-key pinning on an HTTPS connection whose host appears in pinnedHosts.
 * enforcePins connects first, then looks up the URL host. For a pinned host, verifyPins asks the
 * platform trust manager to validate the server chain for that host, and accepts the connection
 * only if one validated certificate's public-key hash matches a configured pin. Hosts absent from
 * the map are not checked against pins. Any failure along the way, checked or not, leaves
 * enforcePins as a PinningException whose message depends on the exception type.
 */
package mdi.sdk

import android.net.http.X509TrustManagerExtensions
import android.util.Base64
import java.io.IOException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Arrays
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object CertificatePinner {

    /**
     * Maps a host name to its allowed Base64 pins; enforcePins looks entries up by the connection
     * URL's host.
     */
    val pinnedHosts = PinnedHostMap()

    /**
     * Passes only if the SHA-256 of some validated certificate's encoded public key, in Base64
     * without line breaks, is in pins. Otherwise it throws SSLException.
     */
    @Throws(SSLException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
    fun verifyPins(urlConnection: HttpsURLConnection, pins: ArrayList<String>) {
        try {
            val tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the platform's default trust anchors.
            tmFactory.init(null as KeyStore?)
            var x509TrustManager: X509TrustManager? = null
            for (trustManager in tmFactory.trustManagers) {
                if (trustManager is X509TrustManager) {
                    x509TrustManager = trustManager
                    break
                }
            }
            // If no X509TrustManager was found this throws NullPointerException, which enforcePins
            // reports as no valid certificates found.
            val trustManagerExt = X509TrustManagerExtensions(x509TrustManager!!)
            val sha256 = MessageDigest.getInstance("SHA-256")

            var verified = false
            val trustedChain =
                getTrustedCertificates(trustManagerExt, urlConnection)
            for (cert in trustedChain) {
                val pub = cert.publicKey.encoded

                // digest() below resets the digest, so each certificate is hashed on its own.
                sha256.update(pub, 0, pub.size)
                val pin = Base64.encodeToString(sha256.digest(), Base64.NO_WRAP)

                if (pins.contains(pin)) {
                    verified = true
                    break
                }
            }
            if (!verified) {
                throw SSLException(
                    ""
                )
            }
        } catch (e: KeyStoreException) {
            throw KeyStoreException(e)
        }

    }

    /**
     * Converts the connection's peer chain to an X509Certificate array and has the platform
     * validate it for the URL host. The returned list is the chain as the trust manager built it,
     * and that is what verifyPins hashes. A validation failure becomes an SSLException.
     */
    @Throws(SSLException::class)
    fun getTrustedCertificates(
        trustManagerExt: X509TrustManagerExtensions,
        urlConnection: HttpsURLConnection
    ): MutableList<X509Certificate> {
        val chain = urlConnection.serverCertificates
        val certificates = Arrays.copyOf(chain, chain.size, Array<X509Certificate>::class.java)
        val hostname = urlConnection.url.host
        return try {
            trustManagerExt.checkServerTrusted(certificates, "RSA", hostname)
        } catch (e: CertificateException) {
            throw SSLException("All found certificated are Untrusted Certificate")
        }
    }

    @Throws(PinningException::class)
    @JvmStatic
    fun enforcePins(urlConnection: HttpsURLConnection) {
        try {
            // The handshake must happen before serverCertificates can be read in
            // getTrustedCertificates.
            urlConnection.connect()
            val urlHostname = urlConnection.url.host
            if (pinnedHosts.containsKey(urlHostname)) {
                val pins = pinnedHosts[urlHostname]!!
                verifyPins(urlConnection, pins)
            }
        } catch (e: SSLException) {
            throw PinningException("Invalid SSL certificate", e)
        } catch (e: IOException) {
            throw PinningException("Connection Failed", e)
        } catch (e: NoSuchAlgorithmException) {
            throw PinningException("Certificate Not Supported", e)
        } catch (e: KeyStoreException) {
            throw PinningException("Invalid KeySotre", e)
        } catch (e: java.lang.NullPointerException) {
            throw PinningException("No valid certificates found", e)
        } catch (e: Throwable) {
            throw PinningException("Unexpected certificate error", e)
        }
    }

}
