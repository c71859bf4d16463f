/*
 * Talks HTTPS to a single hub under a fixed host name derived from its id, and that name is the
 * only one the custom DNS resolves, while the pinned trust manager checks the certificate. The
 * constructor builds one OkHttpClient and derives an event-stream client from it with a shorter
 * read timeout. Pairing calls send no token, and the other calls add a bearer token and build
 * their URLs under /mobile/v1. Every call first checks the closed flag, and close tears down both
 * clients' calls and connections before running the callback. I/O failures reach callers as
 * HubError codes through mapIo.
 */
package com.seltevik.hublink

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONObject

/**
 * HTTPS client for one hub, reached directly by IP on the LAN or through a relay,
 * with the hub's certificate pinned.
 */
class HubClient(
    val hubId: String,
    @Volatile var ip: String,
    val port: Int,
    pin: String,
    socketFactory: SocketFactory? = null,
    val relay: Boolean = false,
    private val onClose: () -> Unit = {},
) {
    // Used both in every URL and as the only name dns accepts, so a request to any other host
    // fails at lookup with UnknownHostException.
    val host = QrPayload.hostFor(hubId)

    private val trust = PinnedSelfSignedTrustManager(pin)

    // For a direct route ip is read at each lookup, so assigning the volatile ip sends new
    // connections to the new address without rebuilding either client.
    private val dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            if (!hostname.equals(host, ignoreCase = true)) throw UnknownHostException("only $host is allowed")
            return if (relay) {
                // Relay routes resolve to a fixed placeholder address (192.0.2.1), never the hub's own.
                listOf(InetAddress.getByAddress(host, byteArrayOf(192.toByte(), 0, 2, 1)))
            } else {
                listOf(InetAddress.getByName(ip))
            }
        }
    }

    val client: OkHttpClient

    private val sseClient: OkHttpClient

    init {
        // The context holds only the pinned manager, and the same instance is given to
        // sslSocketFactory so OkHttp validates chains with it as well.
        val ctx = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), null) }
        val b = OkHttpClient.Builder()
            .sslSocketFactory(ctx.socketFactory, trust)
            .dns(dns)
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
            .followRedirects(false).followSslRedirects(false)
            // No automatic retries.
            .retryOnConnectionFailure(false)
            .connectTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
        // When a factory is given, both clients open their TCP sockets through it; null keeps
        // OkHttp's default.
        socketFactory?.let { b.socketFactory(it) }
        if (relay) {
            // Relay routes: no proxy, longer connect timeout, a single pooled connection,
            // at most two requests per host
            b.proxy(java.net.Proxy.NO_PROXY)
                .connectTimeout(25, TimeUnit.SECONDS)
                .connectionPool(okhttp3.ConnectionPool(1, 60, TimeUnit.SECONDS))
            b.dispatcher(okhttp3.Dispatcher().apply { maxRequestsPerHost = 2 })
        }
        // sseClient is derived after build, so it inherits the pinning, DNS, socket factory and
        // relay settings and differs only in read timeout.
        client = b.build()
        // Separate client for the event stream with a shorter read timeout
        sseClient = client.newBuilder().readTimeout(40, TimeUnit.SECONDS).build()
    }

    // Volatile so a close on one thread is seen by live() on others; it only ever goes from false
    // to true.
    @Volatile
    var closed: Boolean = false
        private set

    fun url(path: String): String {
        require(path.startsWith("/")) { "path must start with /" }
        return "https://$host:$port/mobile/v1$path"
    }

    /** Token-less pairing exchange. */
    fun pair(ticket: String, label: String): JSONObject {
        val body = JSONObject().put("ticket", ticket).put("label", label).toString()
        val res = execute(Request.Builder().url(url("/pair"))
            .post(body.toRequestBody(JSON)).build())
        // The code comes from the body's error.code when present, otherwise it is http_ plus the
        // status, for example http_500, and the status travels in the HubError.
        if (res.status != 201) throw HubError(errorCode(res.body) ?: "http_${res.status}", "pair failed", res.status)
        return JSONObject(res.body)
    }

    /** First half of the v2 pairing handshake: posts ticket, account and phone to `/pair/offer`. */
    fun pairOffer(ticket: String, account: String, phone: String): JSONObject {
        val body = JSONObject().put("ticket", ticket)
            .put("account", account).put("phone", phone).toString()
        val res = execute(Request.Builder().url(url("/pair/offer"))
            .post(body.toRequestBody(JSON)).build())
        // The offer step expects 200, unlike both /pair calls, which expect 201.
        if (res.status != 200) throw HubError(errorCode(res.body) ?: "http_${res.status}", "offer failed", res.status)
        return JSONObject(res.body)
    }

    /** Posts a prepared pairing body to `/pair`; no token is sent. */
    fun pairV2(body: JSONObject): JSONObject {
        val res = execute(Request.Builder().url(url("/pair"))
            .post(body.toString().toRequestBody(JSON)).build())
        if (res.status != 201) throw HubError(errorCode(res.body) ?: "http_${res.status}", "pair failed", res.status)
        return JSONObject(res.body)
    }

    // The method is uppercased, so "post" is accepted, but only the four listed verbs pass. POST
    // and PATCH without a body get an empty JSON body, because OkHttp requires one for them. Any
    // status comes back in HttpResult rather than being thrown.
    fun request(token: String, method: String, path: String, jsonBody: String?): HttpResult {
        val m = method.uppercase()
        require(m in setOf("GET", "POST", "PATCH", "DELETE")) { "method" }
        val body = when {
            jsonBody != null -> jsonBody.toRequestBody(JSON)
            m == "POST" || m == "PATCH" -> "".toRequestBody(JSON)
            else -> null
        }
        return execute(Request.Builder().url(url(path))
            .header("Authorization", "Bearer $token")
            .method(m, body)
            .build())
    }

    // The bytes go as audio/wav, and the status is returned unchecked.
    fun postWav(token: String, path: String, wav: ByteArray): HttpResult =
        execute(Request.Builder().url(url(path))
            .header("Authorization", "Bearer $token")
            .post(wav.toRequestBody(WAV))
            .build())

    /** Raw authenticated GET: returns status and body bytes for every outcome. */
    fun download(token: String, path: String): Pair<Int, ByteArray> {
        live()
        val req = Request.Builder().url(url(path))
            .header("Authorization", "Bearer $token")
            .get().build()
        try {
            // Unlike execute, the body stays as raw bytes, a null body becomes an empty array, and
            // use closes the response.
            client.newCall(req).execute().use { res ->
                return res.code to (res.body?.bytes() ?: ByteArray(0))
            }
        } catch (io: IOException) {
            throw mapIo(io)
        }
    }

    /** Opens the `/events` stream on the separate SSE client. */
    fun subscribe(token: String, listener: EventSourceListener): EventSource {
        live()
        val req = Request.Builder().url(url("/events"))
            .header("Authorization", "Bearer $token")
            .header("Accept", "text/event-stream")
            .build()
        // The stream connects asynchronously, so failures reach the listener directly and never
        // pass through mapIo.
        return EventSources.createFactory(sseClient).newEventSource(req, listener)
    }

    fun close() {
        // A call after the flag is set returns at once, which keeps a repeated close from running
        // onClose again.
        if (closed) return
        closed = true
        client.dispatcher.cancelAll(); sseClient.dispatcher.cancelAll()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
        onClose()
    }

    // Called before each request, so use after close fails with code network instead of reaching
    // OkHttp.
    private fun live() { if (closed) throw HubError("network", "route closed") }

    private fun execute(req: Request): HttpResult {
        live()
        try {
            // The body is read fully into a string, with null becoming "", and Retry-After is
            // passed on for callers.
            client.newCall(req).execute().use { res ->
                return HttpResult(res.code, res.body?.string() ?: "", res.header("Retry-After"))
            }
        } catch (io: IOException) {
            throw mapIo(io)
        }
    }

    companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
        val WAV = "audio/wav".toMediaType()

        /**
         * Returns null for non-JSON, a missing error object or an empty code;
         * {"error":{"code":"expired"}} gives expired.
         */
        fun errorCode(body: String): String? = try {
            JSONObject(body).optJSONObject("error")?.optString("code")?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) { null }

        /**
         * Relay and account causes are checked in a full first pass, so they win even when wrapped
         * in an SSLException. Only then does any SSL or certificate exception in the chain give
         * tls, and everything else becomes network.
         */
        fun mapIo(e: IOException): HubError {
            // Scan the cause chain so relay and account failures keep their own codes
            var c: Throwable? = e
            while (c != null) {
                when (c) {
                    is RelayClosed -> return HubError("relay_${c.kind}", c.reason, c.code)
                    is AccountError -> return HubError("account_${c.kind}", c.message ?: "", c.status)
                }
                c = c.cause
            }
            c = e
            while (c != null) {
                if (c is javax.net.ssl.SSLException || c is java.security.cert.CertificateException) {
                    return HubError("tls", c.message ?: "tls")
                }
                c = c.cause
            }
            return HubError("network", e.message ?: "network")
        }
    }
}
