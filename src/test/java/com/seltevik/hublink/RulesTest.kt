/*
 * Plain unit tests for the rules the client applies to untrusted input: strict parsing of two QR
 * payload versions, the pinned trust manager's certificate checks, mapping hub bodies and wrapped
 * I/O errors to codes, relay close kinds, and JSON round trips of Pairing and Session. Each QR
 * case starts from a valid payload built by v1() or v2() and changes one field. code() turns a
 * HubError into its code string, so each case reads as an expected code.
 */
package com.seltevik.hublink

import java.io.IOException
import java.security.KeyPair
import java.security.Signature
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.SSLException
import okhttp3.tls.HeldCertificate
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class RulesTest {
  /**
   * A 32-character hex hub id, which v1() uses both as hubId and inside the host name.
   */
  private val id = "0123456789abcdef0123456789abcdef"
  /**
   * The pin form of v1 payloads is "sha256/" followed by 32 bytes encoded by Codec.b64; here every
   * byte is 7.
   */
  private val pin1 = "sha256/" + Codec.b64(ByteArray(32) { 7 })
  /**
   * 64 hex characters, which v2() puts in both key and pin in place of the sha256/ form.
   */
  private val hex = "ab".repeat(32)
  private val ticket = "t".repeat(43)
  private fun v1() = JSONObject().put("v", 1).put("hubId", id).put("host", "vhub-$id.local").put("ip", "127.0.0.1")
    .put("port", 8443).put("pin", pin1).put("ticket", ticket)
  private fun v2() = v1().put("v", 2).put("key", hex).put("pin", hex)

  /**
   * Returns "ok" when f completes, or the HubError's code; any other exception propagates and
   * fails the test.
   */
  private fun code(f: () -> Unit): String = try { f(); "ok" } catch (e: HubError) { e.code }

  @Test fun qrPayloadTakesOnlyExactCodes() {
    assertEquals(8443, QrPayload.parse(v1().toString()).port)
    assertEquals(hex, QrPayload.parseV2(v2().toString()).key)
    // Each bad payload differs from a valid v1 one in a single way: an extra key, a missing
    // ticket, v or port as a string instead of a number, or a short pin. All must give bad_qr, so
    // parse checks keys and JSON types exactly.
    for (bad in listOf(v1().put("extra", 1), v1().apply { remove("ticket") }, v1().put("v", "1"),
        v1().put("port", "8443"), v1().put("pin", "sha256/short="))) {
      assertEquals(bad.toString(), "bad_qr", code { QrPayload.parse(bad.toString()) })
    }
    assertEquals("bad_qr", code { QrPayload.parse("https://example.invalid/") })
    // A v1 payload given to parseV2 is reported as old_qr, not bad_qr. A v2 payload that carries
    // the v1-style sha256/ pin is bad_qr.
    assertEquals("old_qr", code { QrPayload.parseV2(v1().toString()) })
    assertEquals("bad_qr", code { QrPayload.parseV2(v2().put("pin", pin1).toString()) })
  }

  /**
   * Same form as pin1: the SHA-256 of the certificate's encoded public key, passed through
   * Codec.b64 and prefixed with sha256/.
   */
  private fun pinOf(c: X509Certificate) = "sha256/" + Codec.b64(Codec.sha256(c.publicKey.encoded))

  /** A self-signed certificate whose only extension is an extended key usage. */
  private fun withUsage(kp: KeyPair, usage: KeyPurposeId): X509Certificate {
    val name = X500Name("CN=hub")
    val alg = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
    // Valid for one minute either side of now and signed with its own key using ECDSA over
    // SHA-256, so kp must be an EC pair, as HeldCertificate's default key is. The extension is
    // marked non-critical.
    val tbs = V3TBSCertificateGenerator().apply {
      setSerialNumber(ASN1Integer(1)); setIssuer(name); setSubject(name); setSignature(alg)
      setStartDate(Time(Date(System.currentTimeMillis() - 60_000)))
      setEndDate(Time(Date(System.currentTimeMillis() + 60_000)))
      setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.public.encoded))
      setExtensions(Extensions(Extension(Extension.extendedKeyUsage, false, DEROctetString(ExtendedKeyUsage(usage)))))
    }.generateTBSCertificate()
    val sig = Signature.getInstance("SHA256withECDSA").run { initSign(kp.private); update(tbs.encoded); sign() }
    // A certificate is the sequence of the to-be-signed part, the algorithm and the signature
    // bits. Parsing it back gives an ordinary X509Certificate.
    val der = DERSequence(arrayOf(tbs, alg, DERBitString(sig))).encoded
    return CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
  }

  @Test fun trustManagerTakesOnlyThePinnedSelfSignedServerCertificate() {
    val hub = HeldCertificate.Builder().build()
    val tm = PinnedSelfSignedTrustManager(pinOf(hub.certificate))
    tm.checkServerTrusted(arrayOf(hub.certificate), "ECDHE_ECDSA")
    fun refused(chain: Array<X509Certificate>, t: PinnedSelfSignedTrustManager = tm) = try {
      t.checkServerTrusted(chain, "ECDHE_ECDSA"); fail("accepted")
    } catch (_: CertificateException) {}
    // issued has the hub's key, so its pin matches, but another certificate signed it. Its refusal
    // shows that a matching pin alone is not enough.
    val issued = HeldCertificate.Builder().keyPair(hub.keyPair).signedBy(HeldCertificate.Builder().build()).build()
    // A chain of two certificates is refused, even though both are the pinned one.
    refused(arrayOf(hub.certificate, hub.certificate))
    refused(arrayOf(issued.certificate))
    // validityInterval(0, 1000) makes the certificate valid only in the first second of the epoch,
    // so it is expired even though its key is right.
    refused(arrayOf(HeldCertificate.Builder().keyPair(hub.keyPair).validityInterval(0, 1000).build().certificate))
    // Self-signed with the right key, but its extended key usage allows only client
    // authentication. The serverAuth version on the next line is accepted.
    refused(arrayOf(withUsage(hub.keyPair, KeyPurposeId.id_kp_clientAuth)))
    tm.checkServerTrusted(arrayOf(withUsage(hub.keyPair, KeyPurposeId.id_kp_serverAuth)), "ECDHE_ECDSA")
    // A fresh certificate with a different key fails on the pin.
    refused(arrayOf(HeldCertificate.Builder().build().certificate))
  }

  @Test fun hubErrorsKeepRelayAndAccountCauses() {
    // errorCode reads error.code from a JSON body and gives null when the code is absent or the
    // body is not JSON.
    assertEquals("expired", HubClient.errorCode("""{"error":{"code":"expired"}}"""))
    assertNull(HubClient.errorCode("""{"error":{}}"""))
    assertNull(HubClient.errorCode("<html>"))
    // The relay close and the account error each sit one or two causes deep. mapIo must walk the
    // cause chain and keep their code and status: 4009, and 429.
    val relay = HubClient.mapIo(SSLException("wrapped", RelayClosed(4009, "busy")))
    assertEquals("relay_busy" to 4009, relay.code to relay.status)
    val account = HubClient.mapIo(SSLException("wrapped", IOException(AccountError("throttled", 429, "slow"))))
    assertEquals("account_throttled" to 429, account.code to account.status)
    // A CertificateException cause maps to tls; any other I/O failure maps to network.
    assertEquals("tls", HubClient.mapIo(IOException(CertificateException("pin"))).code)
    assertEquals("network", HubClient.mapIo(IOException("reset")).code)
  }

  @Test fun relayCloseKinds() {
    // Close 4029 splits on its reason text: "monthly allowance used" gives quota and another
    // reason gives throttled. 4009, 1008 and 1011 map to busy, policy and transient whatever the
    // reason.
    assertEquals(listOf("busy", "policy", "quota", "throttled", "transient"),
      listOf(RelayClosed(4009, ""), RelayClosed(1008, ""), RelayClosed(4029, "monthly allowance used"),
        RelayClosed(4029, "slow down"), RelayClosed(1011, "")).map { it.kind })
  }

  @Test fun pairingAndSessionRoundTrip() {
    val p = Pairing(id, "127.0.0.1", 8443, pin1, "phone1", "tok", "Kitchen", 1_700_000_000_000, "acct", hex)
    assertEquals(p, Pairing.fromJson(p.toJson()))
    // JSON without account and hubKey must still load, with both as empty strings.
    val old = JSONObject(p.toJson()).apply { remove("account"); remove("hubKey") }.toString()
    assertEquals(p.copy(account = "", hubKey = ""), Pairing.fromJson(old))
    val s = Session("id", "access", "refresh", 42, "google", "sub", "a@b.c")
    assertEquals(s, Session.fromJson(s.toJson()))
  }
}
