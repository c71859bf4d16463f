/*
 * Stands in for the account service (a server): its JSON API under /api/ (signin, me at the base
 * itself, agree, signup, confirm-signup, device/challenge, device/link, device/ticket), the sign-in
 * service's JSON targets at /cognito (InitiateAuth with REFRESH_TOKEN_AUTH, RespondToAuthChallenge
 * for NEW_PASSWORD_REQUIRED, RevokeToken), the hosted Google sign-in (/oauth2/authorize, /oauth2/token
 * with the S256 check) and the issuer's /issuer/.well-known/jwks.json. Id tokens are RS256 JWTs
 * signed with a key made at start. Plain HTTP on 127.0.0.1; users are given to the constructor or
 * sign up, and the six-digit code a sign-up mails is kept in [mailbox].
 */
package com.seltevik.hublink.stubs

import java.math.BigInteger
import java.net.URLEncoder
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

class AccountStandIn(vararg users: User) : java.io.Closeable {
  class User(val email: String, @Volatile var password: String, @Volatile var mustChangePassword: Boolean = false) {
    val sub = UUID.randomUUID().toString()
    @Volatile var terms: JSONObject? = null
  }

  /** A phone registered by device/link: its public key (hex), account and hub. */
  class Device(val phone: String, val account: String, val hub: String)

  /** The service's clock runs this far ahead of the phone's, so tokens it issued earlier expire. */
  @Volatile var clockAheadMs = 0L
  /** When set, Google id tokens carry this audience instead of the client id. */
  @Volatile var audience: String? = null

  val clientId = "hublink-android"
  private val redirectUri = "hublink://signin"
  private val key: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
  private val kid = token()
  private val users = java.util.Collections.synchronizedMap(LinkedHashMap(users.associateBy { it.email }))
  /** The last sign-up code mailed to each email. */
  val mailbox = ConcurrentHashMap<String, String>()
  private val signups = ConcurrentHashMap<String, JSONObject>()
  private val server = MockWebServer()
  private val access = ConcurrentHashMap<String, Pair<User, Long>>()
  private val refresh = ConcurrentHashMap<String, Pair<User, Long>>()
  private val challenges = ConcurrentHashMap<String, User>()
  private val nonces = ConcurrentHashMap.newKeySet<String>()
  private val codes = ConcurrentHashMap<String, JSONObject>()
  private val grants = ConcurrentHashMap<String, Device>()
  private val devices = ConcurrentHashMap<String, Device>()
  private val tickets = ConcurrentHashMap<String, Device>()

  fun start(): AccountStandIn = apply {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = try {
        route(request)
      } catch (e: Exception) {
        error(400, e.message ?: "bad request")
      }
    }
    server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
  }

  val issuer get() = url("/issuer")

  /** The account config JSON the app hands to configureAccount. */
  fun config(relayUrl: String): String = JSONObject()
    .put("apiBase", url("/api/")).put("cognitoEndpoint", url("/cognito")).put("oauthDomain", url("/"))
    .put("issuer", issuer).put("androidClient", clientId).put("redirectUri", redirectUri)
    .put("relayUrl", relayUrl).put("termsVersion", "2024-01").toString()

  /** Whether the service gave [grant] for this hub, phone and account (the hub's check). */
  fun checkGrant(grant: String, hubId: String, phone: String, account: String): Boolean {
    val g = grants[grant] ?: return false
    return g.hub == hubId && g.phone == phone && g.account == account
  }

  /** The phone a relay ticket was issued to, or null for an unknown ticket. */
  fun deviceForTicket(ticket: String): Device? = tickets[ticket]

  /** An RS256 JWT of [claims] under this service's key id, signed with [signer]. */
  fun idToken(claims: JSONObject, signer: PrivateKey = key.private): String {
    val head = b64(JSONObject().put("alg", "RS256").put("kid", kid).put("typ", "JWT").toString().toByteArray())
    val body = "$head.${b64(claims.toString().toByteArray())}"
    val sig = Signature.getInstance("SHA256withRSA").run { initSign(signer); update(body.toByteArray()); sign() }
    return "$body.${b64(sig)}"
  }

  override fun close() = server.shutdown()

  private fun url(path: String) = "http://127.0.0.1:${server.port}$path"
  private fun now() = System.currentTimeMillis() + clockAheadMs

  private fun route(r: RecordedRequest): MockResponse {
    val path = r.requestUrl!!.encodedPath
    return when {
      path == "/issuer/.well-known/jwks.json" -> reply(200, jwks())
      path == "/oauth2/authorize" -> authorize(r)
      path == "/oauth2/token" -> oauthToken(r)
      path == "/cognito" -> cognito(r.getHeader("X-Amz-Target")!!.substringAfter('.'), JSONObject(r.body.readUtf8()))
      path.startsWith("/api/") -> api(path.removePrefix("/api/"), r, JSONObject(r.body.readUtf8()))
      else -> error(404, "not found")
    }
  }

  private fun api(op: String, r: RecordedRequest, body: JSONObject): MockResponse {
    if (op == "signin") {
      val u = users[body.getString("email")]
      if (u == null || u.password != body.getString("password") || body.getString("client") != clientId)
        return error(401, "wrong email or password")
      if (!u.mustChangePassword) return reply(200, JSONObject().put("AuthenticationResult", tokens(u, null)))
      val s = token().also { challenges[it] = u }
      return reply(200, JSONObject().put("ChallengeName", "NEW_PASSWORD_REQUIRED").put("Session", s))
    }
    if (op == "signup") {
      val email = body.getString("email")
      if (email in users) return error(409, "account exists")
      mailbox[email] = "%06d".format(random.nextInt(1_000_000))
      signups[email] = JSONObject().put("version", body.getString("version")).put("share", body.getBoolean("share"))
        .put("improveAI", body.getBoolean("improveAI"))
      return reply(200, JSONObject().put("email", email))
    }
    if (op == "confirm-signup") {
      val email = body.getString("email")
      if (!signups.containsKey(email) || mailbox[email] != body.getString("code")) return error(400, "wrong code")
      users[email] = User(email, body.getString("password")).apply { terms = signups.remove(email) }
      return reply(200, JSONObject().put("email", email))
    }
    if (op == "device/challenge") return reply(200, JSONObject().put("nonce", token().also { nonces += it }))
    val bearer = r.getHeader("Authorization")?.removePrefix("Bearer ").orEmpty()
    if (op == "" || op == "agree") {
      val u = byIdToken(bearer) ?: return error(401, "token expired")
      if (op == "agree") u.terms = JSONObject().put("version", body.getString("version"))
        .put("share", body.getBoolean("share"))
      return reply(200, JSONObject().put("sub", u.sub).put("email", u.email).put("terms", u.terms ?: JSONObject.NULL))
    }
    if (op != "device/link" && op != "device/ticket") return error(404, "not found")
    val u = access[bearer]?.takeIf { it.second > now() }?.first ?: return error(401, "token expired")
    val device = body.getString("device")
    val dev = if (op == "device/ticket") devices[device] ?: return error(403, "unknown device")
      else Device(body.getString("phone"), body.getString("account"), body.getString("hub"))
    if (body.getString("account") != u.sub || dev.account != u.sub || !nonces.remove(body.getString("nonce"))
      || !signedBy(dev.phone, body)) return error(403, "refused")
    if (op == "device/ticket") return reply(200, JSONObject().put("ticket", token().also { tickets[it] = dev }))
    if (device != hex(sha256(unhex(dev.phone)))) return error(403, "device id")
    devices[device] = dev
    return reply(200, JSONObject().put("grant", token().also { grants[it] = dev }))
  }

  private fun cognito(target: String, body: JSONObject): MockResponse {
    fun refused(msg: String) = reply(400, JSONObject().put("__type", "NotAuthorizedException").put("message", msg))
    return when (target) {
      "InitiateAuth" -> {
        if (body.getString("AuthFlow") != "REFRESH_TOKEN_AUTH") return refused("flow")
        val u = refresh[body.getJSONObject("AuthParameters").getString("REFRESH_TOKEN")]
          ?.takeIf { it.second > now() }?.first ?: return refused("Refresh Token has expired")
        reply(200, JSONObject().put("AuthenticationResult", tokens(u, null).apply { remove("RefreshToken") }))
      }
      "RespondToAuthChallenge" -> {
        // A challenge session here never expires, unlike Cognito's sessions, which lapse after a
        // few minutes; the ClientId that Cognito requires on this call is not read.
        val u = challenges.remove(body.getString("Session"))
        val answer = body.getJSONObject("ChallengeResponses")
        if (u == null || answer.getString("USERNAME") != u.email) return refused("Invalid session")
        u.password = answer.getString("NEW_PASSWORD"); u.mustChangePassword = false
        reply(200, JSONObject().put("AuthenticationResult", tokens(u, null)))
      }
      "RevokeToken" -> { refresh.remove(body.getString("Token")); reply(200, JSONObject()) }
      else -> refused("unknown target")
    }
  }

  /**
   * Issues a code at once with a 302 and shows no sign-in page, unlike a hosted sign-in, which has
   * the user sign in before it redirects back.
   */
  private fun authorize(r: RecordedRequest): MockResponse {
    val q = r.requestUrl!!
    if (q.queryParameter("response_type") != "code" || q.queryParameter("client_id") != clientId
      || q.queryParameter("redirect_uri") != redirectUri || q.queryParameter("code_challenge_method") != "S256")
      return error(400, "invalid_request")
    val code = token()
    codes[code] = JSONObject().put("challenge", q.queryParameter("code_challenge"))
      .put("nonce", q.queryParameter("nonce"))
    val back = "$redirectUri?code=$code&state=" + URLEncoder.encode(q.queryParameter("state"), "UTF-8")
    return MockResponse().setResponseCode(302).setHeader("Location", back)
  }

  private fun oauthToken(r: RecordedRequest): MockResponse {
    val f = ("http://x/?" + r.body.readUtf8()).toHttpUrl()
    val bad = error(400, "invalid_grant")
    if (f.queryParameter("client_id") != clientId) return bad
    val (u, nonce) = if (f.queryParameter("grant_type") == "refresh_token") {
      (refresh[f.queryParameter("refresh_token")]?.takeIf { it.second > now() }?.first ?: return bad) to null
    } else {
      val c = codes.remove(f.queryParameter("code")) ?: return bad
      val verifier = f.queryParameter("code_verifier") ?: return bad
      if (b64(sha256(verifier.toByteArray())) != c.getString("challenge")
        || f.queryParameter("redirect_uri") != redirectUri) return bad
      users.values.first() to c.getString("nonce") // the first user is the one signed in to Google
    }
    val t = tokens(u, nonce, audience ?: clientId)
    return reply(200, JSONObject().put("id_token", t["IdToken"]).put("access_token", t["AccessToken"])
      .put("refresh_token", t["RefreshToken"]).put("expires_in", 3600).put("token_type", "Bearer"))
  }

  private fun tokens(u: User, nonce: String?, aud: String = clientId): JSONObject {
    val claims = JSONObject().put("sub", u.sub).put("email", u.email).put("iss", issuer).put("aud", aud)
      .put("token_use", "id").put("exp", (now() + 3_600_000) / 1000)
    nonce?.let { claims.put("nonce", it) }
    // Access tokens here are random strings kept in a map, unlike Amazon Cognito, whose access
    // tokens are signed JWTs, so code that decodes an access token works only against the real
    // service.
    val a = token().also { access[it] = u to now() + 3_600_000 }
    val rt = token().also { refresh[it] = u to now() + 30 * 86_400_000L }
    return JSONObject().put("IdToken", idToken(claims)).put("AccessToken", a).put("RefreshToken", rt)
      .put("ExpiresIn", 3600)
  }

  private fun byIdToken(jwt: String): User? {
    val p = jwt.split(".")
    if (p.size != 3) return null
    val ok = Signature.getInstance("SHA256withRSA").run {
      initVerify(key.public); update("${p[0]}.${p[1]}".toByteArray()); verify(Base64.getUrlDecoder().decode(p[2]))
    }
    val claims = JSONObject(String(Base64.getUrlDecoder().decode(p[1])))
    return if (ok && claims.getLong("exp") * 1000 > now()) users[claims.getString("email")] else null
  }

  /** Ed25519 check of [body] without its signature, as canonical JSON (flat, keys sorted). */
  private fun signedBy(phoneHex: String, body: JSONObject): Boolean {
    val msg = canonical(JSONObject(body.toString()).apply { remove("signature") })
    return Ed25519Signer().run {
      init(false, Ed25519PublicKeyParameters(unhex(phoneHex), 0))
      update(msg, 0, msg.size)
      verifySignature(Base64.getDecoder().decode(body.getString("signature")))
    }
  }

  private fun jwks(): JSONObject {
    val pub = key.public as RSAPublicKey
    fun uint(b: BigInteger) = b64(b.toByteArray().dropWhile { it == 0.toByte() }.toByteArray())
    return JSONObject().put("keys", JSONArray().put(JSONObject().put("kty", "RSA").put("alg", "RS256")
      .put("use", "sig").put("kid", kid).put("n", uint(pub.modulus)).put("e", uint(pub.publicExponent))))
  }

  private fun error(code: Int, msg: String) = reply(code, JSONObject().put("error", msg))

  private fun reply(code: Int, body: JSONObject) =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

  companion object {
    private val random = SecureRandom()
    fun token(): String = ByteArray(32).also { random.nextBytes(it) }.let { b64(it) }
    private fun b64(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    /** Keys sorted, no spaces, UTF-8; the values here are flat strings, numbers and booleans. */
    fun canonical(o: JSONObject): ByteArray = o.keys().asSequence().sorted()
      .joinToString(",", "{", "}") { k ->
        JSONObject.quote(k) + ":" + o.get(k).let { if (it is String) JSONObject.quote(it) else "$it" }
      }
      .toByteArray()
  }
}
