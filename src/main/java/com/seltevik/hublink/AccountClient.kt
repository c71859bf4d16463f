/*
 * Signs a user in against an account service and a Cognito user pool, keeps the resulting session
 * in memory, persists it through the SecretBox, and hands out tokens for later calls. Email
 * sign-in goes through the service's signin endpoint and, for a new-password challenge, a direct
 * Cognito answer. Google sign-in builds an authorize URL with PKCE, state and nonce, and then, on
 * the redirect, exchanges the code and verifies the id_token. Every issued or refreshed session
 * passes through fromResult and store, so the field and the box change together. Account and
 * device calls get tokens from fresh, which refreshes under a lock when less than a minute
 * remains. beginGoogle must run before finishGoogle, which consumes its pending state.
 */
package com.seltevik.hublink

import java.io.IOException
import java.math.BigInteger
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Account client: Cognito User Pool through its JSON API, and Google sign-in through the
 * hosted OAuth flow (PKCE, state and nonce checked) with id_token verification against
 * the issuer's JWKS.
 */
class AccountClient(
    val config: AccountConfig,
    private val box: SecretBox,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false).build(),
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        /**
         * Cognito's JSON-target API expects this content type together with the X-Amz-Target
         * header set in cognito.
         */
        val AMZ = "application/x-amz-json-1.1".toMediaType()
    }

    // Restored from the box at construction; unreadable stored bytes give a signed-out client
    // instead of a constructor failure. Volatile so readers on other threads see sessions written
    // by store.
    @Volatile private var session: Session? = box.get()?.let {
        try { Session.fromJson(String(it, Charsets.UTF_8)) } catch (e: Exception) { null }
    }
    val current: Session? get() = session
    // Serializes refresh, so non-forced callers whose tokens lapse together perform one refresh: a
    // later caller sees the new expiry in the re-check and returns it.
    private val refreshLock = Object()

    // ── HTTP ─────────────────────────────────────────────────────────────────

    private fun post(path: String, body: JSONObject, bearer: String? = null): JSONObject {
        val req = Request.Builder()
            .url(config.apiBase + path)
            .post(body.toString().toRequestBody(JSON))
        bearer?.let { req.header("Authorization", "Bearer $it") }
        val (code, text) = try {
            http.newCall(req.build()).execute().use { it.code to (it.body?.string().orEmpty()) }
        } catch (e: IOException) {
            // Transport failures become kind "network" with status 0, apart from every HTTP
            // status.
            throw AccountError("network", 0, e.message ?: "network")
        }
        // Empty or non-JSON bodies parse to an empty object, so an HTML error page still maps
        // through serviceError with an empty message.
        val parsed = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
        if (code == 200) return parsed
        // Only exactly 200 succeeds; a 201 or 204 is treated as an error here.
        throw serviceError(code, parsed.optString("error"))
    }

    /** Maps a service status and message to an AccountError. */
    fun serviceError(code: Int, msg: String): AccountError {
        // Lowercased so the 403 phrase matching ignores case.
        val m = msg.lowercase()
        val kind = when (code) {
            400 -> "bad_request"; 401 -> "unauthorized"
            // For 403 the message picks the kind: "Please Accept Current Terms" gives "agreement",
            // "Account suspended" gives "blocked", and other text gives "forbidden". The agreement
            // phrases are tested first.
            403 -> when {
                "agreement" in m || "accept current terms" in m -> "agreement"
                "account unavailable" in m || "blocked" in m || "suspended" in m ||
                    "access revoked" in m -> "blocked"
                else -> "forbidden"
            }
            409 -> "conflict"; 429 -> "throttled"
            else -> "server"
        }
        // Only 400 answers carry the message again as detail.
        val detail = if (code == 400) msg else null
        return AccountError(kind, code, msg, detail)
    }

    // ── session issuance ─────────────────────────────────────────────────────

    fun signup(email: String, share: Boolean, improveAI: Boolean): JSONObject =
        post("signup", JSONObject().put("email", email).put("accepted", true)
            .put("version", config.termsVersion).put("share", share).put("improveAI", improveAI))

    fun confirmSignup(email: String, code: String, password: String): Session {
        // A code such as "12345" fails here with IllegalArgumentException, not AccountError,
        // before any request is sent.
        require(Regex("^\\d{6}$").matches(code)) { "six digits" }
        post("confirm-signup", JSONObject().put("email", email).put("code", code)
            .put("password", password))
        // The confirmation answer is ignored; the session comes from a normal sign-in with the
        // same password.
        return signIn(email, password)
    }

    fun signIn(email: String, password: String): Session {
        var result = post("signin", JSONObject().put("email", email.trim())
            .put("password", password).put("client", config.androidClient))
        // Without a direct AuthenticationResult, only the NEW_PASSWORD_REQUIRED challenge is
        // handled, answered straight to Cognito with the same password as the new one.
        val auth = result.optJSONObject("AuthenticationResult")
            ?: run {
                if (result.optString("ChallengeName") != "NEW_PASSWORD_REQUIRED")
                    // Any other challenge is reported as a server error with status 200.
                    throw AccountError("server", 200, "unexpected sign-in answer")
                result = cognito("RespondToAuthChallenge", JSONObject()
                    .put("ChallengeName", "NEW_PASSWORD_REQUIRED")
                    .put("ClientId", config.androidClient)
                    .put("Session", result.getString("Session"))
                    .put("ChallengeResponses", JSONObject().put("USERNAME", email.trim())
                        .put("NEW_PASSWORD", password)))
                result.getJSONObject("AuthenticationResult")
            }
        // There is no previous session here, so the result itself must contain a refresh token.
        return store(fromResult(auth, null, "email"))
    }

    // ── account calls (refresh-on-401-once) ──────────────────────────────────

    fun me(): JSONObject = withFreshId { post("", JSONObject(), it) }

    fun agree(share: Boolean, improveAI: Boolean): JSONObject = withFreshId {
        post("agree", JSONObject().put("accepted", true)
            .put("version", config.termsVersion).put("share", share).put("improveAI", improveAI), it)
    }

    // Calls once with the current id token; on a 401 it forces a refresh and calls exactly once
    // more, so a second 401 propagates. Other errors pass through unchanged.
    private fun <T> withFreshId(call: (String) -> T): T {
        val s = fresh()
        return try {
            call(s.idToken)
        } catch (e: AccountError) {
            if (e.status != 401) throw e
            call(refresh(true).idToken)
        }
    }

    // ── device linking ───────────────────────────────────────────────────────

    fun deviceChallenge(): String = post("device/challenge", JSONObject()).getString("nonce")

    // Uses the access token, not the id token, and has no 401 retry.
    fun deviceLink(body: JSONObject): JSONObject = post("device/link", body, fresh().accessToken)

    fun phoneTicket(key: PhoneKey, account: String): String {
        val access = fresh().accessToken
        val body = JSONObject().put("account", account).put("device", key.deviceId)
            .put("operation", "ticket").put("nonce", deviceChallenge())
        // sign sees the body before the signature is added, so the signature covers account,
        // device, operation and nonce only.
        body.put("signature", key.sign(body))
        return post("device/ticket", body, access).getString("ticket")
    }

    // ── tokens ────────────────────────────────────────────────────────────────

    fun fresh(): Session {
        val s = session ?: throw AccountError("unauthorized", 401, "signed out")
        // At 60 seconds or less of remaining life the session is refreshed: expiresAt = now +
        // 59_000 refreshes, now + 61_000 is returned as is.
        return if (s.expiresAt > now() + 60_000) s else refresh(false)
    }

    fun refresh(force: Boolean): Session = synchronized(refreshLock) {
        val current = session ?: throw AccountError("unauthorized", 401, "signed out")
        // Re-checked under the lock so a caller that waited behind another refresh reuses its
        // result.
        if (!force && current.expiresAt > now() + 60_000) return current
        val result = try {
            // Google sessions refresh at the hosted token endpoint, and the answer is reshaped
            // into Cognito's field names so fromResult handles both. A missing refresh_token
            // becomes blank, and fromResult then keeps the old one.
            if (current.method == "google") {
                val form = FormBody.Builder()
                    .add("grant_type", "refresh_token").add("client_id", config.androidClient)
                    .add("refresh_token", current.refreshToken).build()
                val tok = oauthToken(form)
                JSONObject().put("IdToken", tok.getString("id_token"))
                    .put("AccessToken", tok.getString("access_token"))
                    .put("ExpiresIn", tok.optLong("expires_in", 3600))
                    .put("RefreshToken", tok.optString("refresh_token", ""))
            } else {
                val r = cognito("InitiateAuth", JSONObject().put("AuthFlow", "REFRESH_TOKEN_AUTH")
                    .put("ClientId", config.androidClient)
                    .put("AuthParameters", JSONObject().put("REFRESH_TOKEN", current.refreshToken)))
                r.getJSONObject("AuthenticationResult")
            }
        } catch (e: AccountError) {
            // Only unauthorized or bad_request answers end the session; network, throttled and
            // server errors leave it stored for a later attempt.
            if (e.kind == "unauthorized" || e.kind == "bad_request") {
                clearLocal()
                throw AccountError("unauthorized", 401, "sign in again")
            }
            throw e
        }
        store(fromResult(result, current, current.method))
    }

    fun signOut() {
        val s = session
        // Local state is cleared before the revoke call, so sign-out holds even when the network
        // fails.
        clearLocal()
        if (s != null) try {
            cognito("RevokeToken",
                JSONObject().put("ClientId", config.androidClient).put("Token", s.refreshToken))
        } catch (e: Exception) { /* best-effort revoke */ }
    }

    fun clearLocal() { session = null; box.put(null) }

    private fun store(s: Session): Session {
        // Memory is set before the box write; refresh calls this while holding refreshLock.
        session = s; box.put(s.toJson().toByteArray(Charsets.UTF_8)); return s
    }

    private fun fromResult(r: JSONObject, old: Session?, method: String): Session {
        val idToken = r.getString("IdToken")
        val claims = Jwt.claims(idToken)
        // A blank RefreshToken falls back to the previous session's; with no previous session it
        // throws.
        val refresh = r.optString("RefreshToken").ifBlank { old?.refreshToken }
            ?: throw AccountError("server", 200, "no refresh token")
        // ExpiresIn is in seconds, default 300: at now = 1_000_000 with ExpiresIn 3600, expiresAt
        // is 4_600_000. sub is required; a missing email becomes "".
        return Session(idToken, r.getString("AccessToken"), refresh,
            now() + r.optLong("ExpiresIn", 300) * 1000, method,
            claims.getString("sub"), claims.optString("email"))
    }

    // ── raw Cognito JSON-target POST ─────────────────────────────────────────

    private fun cognito(target: String, body: JSONObject): JSONObject {
        val req = Request.Builder().url(config.cognitoEndpoint)
            .header("X-Amz-Target", "AWSCognitoIdentityProviderService.$target")
            .post(body.toString().toRequestBody(AMZ)).build()
        val (code, text) = try {
            http.newCall(req).execute().use { it.code to (it.body?.string().orEmpty()) }
        } catch (e: IOException) {
            throw AccountError("network", 0, e.message ?: "network")
        }
        val parsed = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
        if (code == 200) return parsed
        // Keeps the text after the last '#', so "ns#NotAuthorizedException" gives
        // "NotAuthorizedException"; a value without '#' stays whole.
        val type = parsed.optString("__type").substringAfterLast('#')
        // Every unlisted type maps to bad_request, which refresh treats as needing a new sign-in.
        val kind = when (type) {
            "NotAuthorizedException" -> "unauthorized"
            "TooManyRequestsException" -> "throttled"
            else -> "bad_request"
        }
        throw AccountError(kind, code, parsed.optString("message"), type)
    }

    private fun oauthToken(form: FormBody): JSONObject {
        val req = Request.Builder()
            .url("${config.oauthDomain.trimEnd('/')}/oauth2/token").post(form).build()
        val (code, text) = try {
            http.newCall(req).execute().use { it.code to (it.body?.string().orEmpty()) }
        } catch (e: IOException) {
            throw AccountError("network", 0, e.message ?: "network")
        }
        val parsed = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
        if (code == 200) return parsed
        // invalid_grant maps to unauthorized, so a rejected Google refresh token ends the session
        // in refresh.
        val kind = if (parsed.optString("error") == "invalid_grant") "unauthorized" else "bad_request"
        throw AccountError(kind, code, parsed.optString("error"))
    }

    // ── google sign-in ───────────────────────────────────────────────────────

    private class Pending(val state: String, val nonce: String, val verifier: String, val started: Long)
    // One flow at a time: a second beginGoogle replaces the first flow's state, nonce and
    // verifier.
    @Volatile private var pending: Pending? = null

    /** Builds the authorize URL and remembers the pending state, nonce and PKCE verifier. */
    fun beginGoogle(): String {
        fun rnd(): String { val b = ByteArray(32); random.nextBytes(b); return Codec.b64url(b) }
        // URLEncoder form-encodes a space as '+', so it is swapped for %20; a literal '+' was
        // already encoded as %2B and stays unaffected.
        fun String.enc() = URLEncoder.encode(this, "UTF-8").replace("+", "%20")
        val p = Pending(rnd(), rnd(), rnd(), now()).also { pending = it }
        // S256 challenge: SHA-256 of the ASCII verifier, encoded with Codec.b64url; the verifier
        // itself is sent only at code exchange.
        val challenge = Codec.b64url(Codec.sha256(p.verifier.toByteArray(Charsets.US_ASCII)))
        // linkedMapOf keeps insertion order, so the parameters always appear in this order.
        val q = linkedMapOf(
            "response_type" to "code",
            "client_id" to config.androidClient,
            "identity_provider" to "Google",
            "scope" to "openid email aws.cognito.signin.user.admin",
            "state" to p.state, "nonce" to p.nonce,
            "code_challenge_method" to "S256", "code_challenge" to challenge,
            "redirect_uri" to config.redirectUri,
        ).map { (k, v) -> "$k=${v.enc()}" }.joinToString("&")
        return "${config.oauthDomain.trimEnd('/')}/oauth2/authorize?$q"
    }

    fun cancelGoogle() { pending = null }
    // Initialized with the other properties at construction, so it is ready before any beginGoogle
    // call despite its position.
    private val random = SecureRandom()

    /** Completes the flow from the redirect URI: state check, code exchange,
     *  nonce-bound verification, store. */
    fun finishGoogle(returnUri: String): Session {
        val uri = URI(returnUri)
        val want = URI(config.redirectUri)
        val p = pending
        // The query is excluded from the match; on this failure pending is kept, so the real
        // redirect can still complete.
        if (uri.scheme != want.scheme || uri.host != want.host || uri.port != want.port
            || uri.path != want.path) throw AccountError("expired_login", 0, "wrong return address")
        // Pairs without '=' are dropped, a repeated key keeps its last value, and only values are
        // URL-decoded.
        val q = (uri.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            val (k, v) = it.split("=", limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }
        // The state must match and the flow must be at most 10 minutes (600_000 ms) old. Pending
        // is cleared on both paths, so one redirect can finish a flow only once.
        if (p == null || q["state"] != p.state || now() - p.started > 600_000) {
            pending = null; throw AccountError("expired_login", 0, "state")
        }
        pending = null
        // Checked after the state, so an error redirect for an unknown flow reports expired_login;
        // access_denied counts as the user cancelling.
        q["error"]?.let {
            throw AccountError(if (it == "access_denied") "cancelled" else "token_invalid", 0, it)
        }
        val code = q["code"] ?: throw AccountError("token_invalid", 0, "no code")
        val tok = oauthToken(FormBody.Builder()
            .add("grant_type", "authorization_code").add("client_id", config.androidClient)
            .add("redirect_uri", config.redirectUri).add("code", code)
            .add("code_verifier", p.verifier).build())
        val idToken = tok.getString("id_token")
        // Verified before anything is stored; refresh_token is mandatory here, unlike on the
        // Google refresh path.
        validateIdToken(idToken, p.nonce)
        val auth = JSONObject().put("IdToken", idToken).put("AccessToken", tok.getString("access_token"))
            .put("RefreshToken", tok.getString("refresh_token"))
            .put("ExpiresIn", tok.optLong("expires_in", 3600))
        return store(fromResult(auth, null, "google"))
    }

    /** Verifies the id_token signature against the issuer's JWKS, then its issuer,
     *  audience, token use, expiry and nonce. */
    fun validateIdToken(jwt: String, nonce: String) {
        val parts = jwt.split(".")
        if (parts.size != 3) throw AccountError("token_invalid", 0, "format")
        val header = JSONObject(String(Codec.unb64url(parts[0]), Charsets.UTF_8))
        val claims = JSONObject(String(Codec.unb64url(parts[1]), Charsets.UTF_8))
        // Only RS256 is accepted, and this check runs before the key set is fetched.
        if (header.optString("alg") != "RS256")
            throw AccountError("token_invalid", 0, "")
        // The key set is fetched on every call.
        val jwks = try {
            // Any failure here, including a missing or non-JSON body, is reported as "network".
            http.newCall(Request.Builder()
                .url("${config.issuer.trimEnd('/')}/.well-known/jwks.json").build()).execute()
                .use { JSONObject(it.body!!.string()) }
        } catch (e: Exception) { throw AccountError("network", 0, "") }
        val keys = jwks.getJSONArray("keys")
        // Picks the key whose kid equals the header's; optString makes a missing kid "", which
        // then matches a key that also lacks one.
        val jwk = (0 until keys.length()).map { keys.getJSONObject(it) }
            .firstOrNull { it.optString("kid") == header.optString("kid") }
            ?: throw AccountError("token_invalid", 0, "")
        // Signum 1 reads modulus and exponent as unsigned big-endian magnitudes.
        val keySpec = RSAPublicKeySpec(
            BigInteger(1, Codec.unb64url(jwk.getString("n"))),
            BigInteger(1, Codec.unb64url(jwk.getString("e"))))
        val pub = KeyFactory.getInstance("RSA").generatePublic(keySpec)
        val sig = Signature.getInstance("SHA256withRSA")
        sig.initVerify(pub)
        // The signed input is the header and payload segments exactly as received, joined by '.',
        // not re-encoded.
        sig.update("${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII))
        val sigOk = sig.verify(Codec.unb64url(parts[2]))
        val aud = claims.opt("aud")
        // aud may be a single string or an array that contains the client id.
        val audOk = aud == config.androidClient || (aud is JSONArray && (0 until aud.length())
            .any { aud.getString(it) == config.androidClient })
        // All failures share one "claims" error. exp is in seconds, so it is multiplied by 1000,
        // and a missing exp becomes 0 and fails. The issuer is compared untrimmed, though the JWKS
        // URL uses the trimmed form.
        if (!sigOk || claims.optString("iss") != config.issuer || !audOk
            || claims.optString("token_use") != "id"
            || claims.optLong("exp") * 1000 <= now()
            || claims.optString("nonce") != nonce)
            throw AccountError("token_invalid", 0, "claims")
    }
}
