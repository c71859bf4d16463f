/*
 * Stands in for the relay (a server): a WebSocket on 127.0.0.1 that sends {challenge}, takes
 * {ticket, signature, ack}, checks the ticket with the account stand-in and the Ed25519 signature
 * over the canonical {challenge, ticket} with the phone key that device/link registered, then says
 * {ready: true} and pipes binary frames to and from the linked hub's TCP port. Over its monthly
 * allowance it closes with 4029; a bad ticket or signature closes with 1008.
 */
package com.seltevik.hublink.stubs

import java.net.InetAddress
import java.net.Socket
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

class RelayStandIn(private val accounts: AccountStandIn) : java.io.Closeable {
  /** The hubs connected to the relay: hub id to the TCP port it listens on at 127.0.0.1. */
  val hubs = java.util.concurrent.ConcurrentHashMap<String, Int>()
  /** Bytes piped this month (both ways), and the allowance beyond which the relay refuses. */
  val usedBytes = AtomicLong()
  @Volatile var allowanceBytes = Long.MAX_VALUE
  private val server = MockWebServer()

  fun start(): RelayStandIn = apply {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Session())
    }
    server.start(InetAddress.getByName("127.0.0.1"), 0)
  }

  val url get() = "ws://127.0.0.1:${server.port}/relay"

  override fun close() = server.shutdown()

  private inner class Session : WebSocketListener() {
    private val challenge = AccountStandIn.token()
    @Volatile private var tcp: Socket? = null

    override fun onOpen(webSocket: WebSocket, response: Response) {
      webSocket.send(JSONObject().put("challenge", challenge).toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      if (tcp != null) return // a renewal once piping
      val m = JSONObject(text)
      val ticket = m.getString("ticket")
      val dev = accounts.deviceForTicket(ticket)
      val msg = AccountStandIn.canonical(JSONObject().put("challenge", challenge).put("ticket", ticket))
      val ok = dev != null && Ed25519Signer().run {
        init(false, Ed25519PublicKeyParameters(AccountStandIn.unhex(dev.phone), 0))
        update(msg, 0, msg.size)
        verifySignature(Base64.getDecoder().decode(m.getString("signature")))
      }
      if (!ok) { webSocket.close(1008, "ticket refused"); return }
      if (usedBytes.get() >= allowanceBytes) { webSocket.close(4029, "monthly allowance used up"); return }
      val port = hubs[dev!!.hub] ?: return run { webSocket.close(1011, "hub not connected") }
      val s = Socket("127.0.0.1", port).also { tcp = it }
      webSocket.send(JSONObject().put("ready", true).toString())
      thread(isDaemon = true, name = "relay-pipe") {
        val buf = ByteArray(16384)
        try {
          while (true) {
            val n = s.getInputStream().read(buf)
            if (n < 0) break
            usedBytes.addAndGet(n.toLong())
            webSocket.send(buf.toByteString(0, n))
          }
        } catch (_: Exception) {
        }
        webSocket.close(1000, null)
      }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
      usedBytes.addAndGet(bytes.size.toLong())
      try {
        tcp?.getOutputStream()?.write(bytes.toByteArray())
      } catch (_: Exception) {
        webSocket.close(1011, "hub gone")
      }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      webSocket.close(1000, null)
      tcp?.close()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      tcp?.close()
    }
  }
}
