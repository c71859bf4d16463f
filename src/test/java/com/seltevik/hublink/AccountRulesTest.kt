package com.seltevik.hublink

import com.seltevik.hublink.stubs.AccountStandIn
import com.seltevik.hublink.stubs.HubStandIn
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
  private val accounts = AccountStandIn(AccountStandIn.User("ann@example.com", "pw1")).start()
  private val config = AccountConfig.fromJson(JSONObject(accounts.config("")))
  private val hub = HubStandIn().start()
  private val qr = QrPayload.parse(hub.qrV1())
  private val pairing = Pairing(qr.hubId, qr.ip, qr.port, qr.pin, "p",
    HubClient(qr.hubId, qr.ip, qr.port, qr.pin).pair(qr.ticket, "K").getString("token"), "K", 0)

  private class Box(var v: ByteArray? = null) : SecretBox {
    override fun get() = v
    override fun put(value: ByteArray?) { v = value }
  }

  @After fun stop() { hub.close(); accounts.close() }

  private fun kind(f: () -> Unit) = try { f(); "ok" } catch (e: AccountError) { e.kind }
  private fun lan() = HubClient(pairing.hubId, "127.0.0.1", pairing.port, pairing.pin)
  private fun waitFor(f: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!f()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(5) }
  }
  private fun manager(
    lan: (Pairing, String) -> HubClient? = { _, _ -> null },
    discover: (Pairing, Long) -> String? = { _, _ -> null },
    relay: (Pairing) -> HubClient = { throw HubError("relay_policy", "") },
    emit: (Map<String, Any?>) -> Unit = {},
  ) = ConnectionManager({ pairing }, lan, discover, relay, { true }, { true }, emit, lanBudgetMs = 300,
    backoffMs = listOf(1))

  @Test fun serviceErrorMapsStatusAndMessage() {
    val c = AccountClient(config, Box())
    val kinds = listOf(400 to "x", 401 to "x", 403 to "x", 403 to "Accept current terms", 403 to "Account suspended",
      409 to "x", 429 to "x", 500 to "x").map { (s, m) -> c.serviceError(s, m).kind }
    val want = listOf("bad_request", "unauthorized", "forbidden", "agreement", "blocked", "conflict", "throttled", "server")
    assertEquals(want, kinds)
    assertEquals("x/null", "${c.serviceError(400, "x").detail}/${c.serviceError(401, "x").detail}")
  }

  @Test fun refusedRefreshClearsTheSession() {
    val box = Box()
    val a = AccountClient(config, box).apply { signIn("ann@example.com", "pw1") }
    AccountClient(config, box).signOut() // revokes the refresh token the first client holds
    assertEquals("unauthorized", kind { a.refresh(true) })
    assertNull(a.current)
  }

  @Test fun validateIdTokenChecksSignatureAndClaims() {
    val c = AccountClient(config, Box())
    fun claims() = JSONObject().put("sub", "s").put("iss", accounts.issuer).put("aud", accounts.clientId)
      .put("token_use", "id").put("exp", System.currentTimeMillis() / 1000 + 600).put("nonce", "n")
    assertEquals("ok", kind { c.validateIdToken(accounts.idToken(claims()), "n") })
    val other = KeyPairGenerator.getInstance("RSA").genKeyPair().private
    val bad = listOf(accounts.idToken(claims(), other), accounts.idToken(claims().put("iss", "x")),
      accounts.idToken(claims().put("aud", "x")), accounts.idToken(claims().put("token_use", "access")),
      accounts.idToken(claims().put("exp", 1)))
    for (t in bad) assertEquals("token_invalid", kind { c.validateIdToken(t, "n") })
    assertEquals("token_invalid", kind { c.validateIdToken(accounts.idToken(claims()), "x") })
  }

  @Test fun phoneKeyReplacesASeedThatIsNot32Bytes() {
    val box = Box(ByteArray(5))
    val pub = PhoneKey(box).publicHex
    assertEquals(32, box.v!!.size)
    assertEquals(pub, PhoneKey(box).publicHex)
  }

  @Test fun managerSettlesEachRelayAndAccountRefusal() {
    fun events(code: String, n: Int): List<Map<String, Any?>?> {
      val q = LinkedBlockingQueue<Map<String, Any?>>()
      val m = manager(relay = { throw HubError(code, code) }, emit = { if (it["reason"] != "start") q += it })
      m.start()
      return (List(n) { q.poll(5000, MILLISECONDS) } + q.poll(150, MILLISECONDS)).also { m.stop() }
    }
    val limit = events("relay_quota", 1)[0]!!
    assertEquals("limit", limit["route"])
    assertEquals(ConnectionManager.nextUtcMonth(System.currentTimeMillis()).toDouble(), limit["quotaUntil"])
    val settled = mapOf("relay_policy" to "blocked", "account_blocked" to "blocked",
      "account_unauthorized" to "signedOut", "tls" to "keyChanged")
    for ((code, route) in settled) assertEquals(listOf(route, null), events(code, 1).map { it?.get("route") })
    assertEquals(listOf(null, null, "busy"), events("relay_busy", 3).take(3).map { it!!["note"] })
    assertEquals(listOf("throttled", null), events("relay_throttled", 1).map { it?.get("note") })
  }

  @Test fun managerTakesFailuresOfItsGenerationAndClosesALateProbe() {
    val made = CopyOnWriteArrayList<HubClient>()
    val m = manager(lan = { _, _ -> lan().also { made += it } })
    m.start()
    fun home(): Int { waitFor { m.route == "home" }; return m.current().second }
    var g = home()
    m.failed(g - 1, HubError("tls", ""))
    m.failed(g, HubError("http_500", ""))
    assertEquals("home", m.route)
    m.failed(g, HubError("unauthorized", "", 401))
    assertEquals("unlinked", m.route)
    assertTrue(made.last().closed)
    m.retryNow(); g = home()
    m.failed(g, HubError("tls", ""))
    assertEquals("keyChanged", m.route)
    m.retryNow(); g = home()
    m.failed(g, HubError("network", ""))
    assertTrue(home() > g)
    m.stop()
    val late = CopyOnWriteArrayList<HubClient>()
    val m2 = manager(lan = { p, ip -> if (ip == p.ip) null else lan().also { late += it } },
      discover = { _, _ -> Thread.sleep(500); "new-address" })
    m2.start()
    waitFor { late.isNotEmpty() && late[0].closed }
    m2.stop()
  }

  @Test fun relaySocketFramesWritesAndReadsFrameByFrame() {
    val frames = LinkedBlockingQueue<Int>()
    var close = 1000
    val peer = MockWebServer()
    peer.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = if (request.path != "/relay") {
        MockResponse().setBody("{\"nonce\":\"n\",\"ticket\":\"t\"}")
      } else MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        var got = 0
        override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("{\"challenge\":\"c\"}") }
        override fun onMessage(webSocket: WebSocket, text: String) { webSocket.send("{\"ready\":true}") }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
          frames += bytes.size
          got += bytes.size
          if (got < 150_000) return
          webSocket.send(ByteArray(10).toByteString())
          webSocket.send(ByteArray(6).toByteString())
          webSocket.close(close, "bye")
        }
      })
    }
    peer.start(InetAddress.getByName("127.0.0.1"), 0)
    val base = "http://127.0.0.1:${peer.port}/"
    val box = Box(Session("i", "a", "r", Long.MAX_VALUE, "email", "s", "e").toJson().toByteArray())
    val account = AccountClient(config.copy(apiBase = base), box)
    fun dial() = RelayDialer(base + "relay", account, PhoneKey(Box()), "s").let { d ->
      d to d.createSocket("vhub.local", 443).apply { getOutputStream().write(ByteArray(150_000)) }
    }
    val (d, s) = dial()
    waitFor { d.lastError != null } // the close came after both frames
    assertEquals(listOf(65528, 65528, 18944), frames.toList())
    val b = ByteArray(100)
    val input = s.getInputStream()
    assertEquals(listOf(4, 6, 6, -1), listOf(input.read(b, 0, 4), input.read(b), input.read(b), input.read(b)))
    close = 4009
    val other = dial().second.getInputStream()
    val e = runCatching { repeat(3) { other.read(b) } }.exceptionOrNull() as RelayClosed
    assertEquals("4009/busy", "${e.code}/${e.kind}")
    peer.shutdown()
  }
}
