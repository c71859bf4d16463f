/*
 * Checks the hub's certificate during TLS. It accepts exactly one certificate, which must be
 * self-signed, correctly self-verified, valid now and allowed for server use. Its key hash must
 * also equal the pinned value given at construction. Each check throws CertificateException on
 * failure, which aborts the handshake, and client certificates are refused outright.
 */
package com.seltevik.hublink

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.X509TrustManager

/**
 * TLS trust for the hub's self-signed certificate: valid iff the leaf is self-signed,
 * its self-signature is valid (proves the peer holds the matching private key), it is currently
 * valid, it is server-auth, and its SubjectPublicKeyInfo SHA-256 equals the pinned hub key.
 * No CA or hostname checks are made.
 */
class PinnedSelfSignedTrustManager(
    private val expectedPin: String,
    private val now: () -> Date = { Date() },
) : X509TrustManager {

    private val expected: ByteArray = pinBytes(expectedPin)

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // A longer chain is rejected even when its leaf would pass every later check.
        if (chain == null || chain.size != 1) throw CertificateException("hub must present a single self-signed certificate")
        val leaf = chain[0]
        // Only the names are compared here; the verify call below ties the certificate to its own
        // key.
        if (leaf.subjectX500Principal != leaf.issuerX500Principal) throw CertificateException("hub certificate is not self-signed")
        try {
            leaf.verify(leaf.publicKey) // throws on a bad self-signature
        } catch (e: Exception) {
            throw CertificateException("hub certificate self-signature is invalid", e)
        }
        leaf.checkValidity(now()) // throws CertificateExpiredException / CertificateNotYetValidException
        // Accept only a server-auth certificate (or one with no EKU constraint) — a cert pinned
        // for, say, code-signing must not be trusted as a TLS server.
        val eku = try { leaf.extendedKeyUsage } catch (_: Exception) { null }
        // 1.3.6.1.5.5.7.3.1 is the serverAuth usage. A list holding only clientAuth is rejected,
        // while a certificate with no EKU extension passes, and so does one whose extension fails
        // to parse.
        if (eku != null && !eku.contains("1.3.6.1.5.5.7.3.1")) {
            throw CertificateException("hub certificate is not for server auth")
        }
        // Hashes the DER-encoded SubjectPublicKeyInfo, and isEqual compares the two digests
        // without stopping at the first differing byte.
        val got = MessageDigest.getInstance("SHA-256").digest(leaf.publicKey.encoded)
        if (!MessageDigest.isEqual(got, expected)) throw CertificateException("hub key does not match the paired key")
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("client certificates are not used")
    }

    // An empty list means the hub is never offered any issuer names.
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
