/*
 * Stand-in for the home hub (a device): HTTPS on 127.0.0.1 with a self-signed certificate for
 * vhub-<hubId>.local, serving /mobile/v1 as the phone's HubClient calls it. It hands out v1 and v2 QR
 * texts with fresh one-use tickets, pairs phones (tokens), keeps a store of updates, streams
 * server-sent events, measures posted WAV audio and makes WAV clips from text. Every accepted TCP
 * connection speaks TLS, so a relay can pipe a phone's bytes to it.
 */
package com.seltevik.hublink.stubs

import java.io.BufferedInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HubStandIn(
  val hubId: String = hex(16),
) : java.io.Closeable {
  /** Checks a v2 pairing's grant: (grant, hubId, phone, account) -> accepted. Default refuses. */
  @Volatile var checkGrant: (String, String, String, String) -> Boolean = { _, _, _, _ -> false }
  /** The hubId it answers POST /pair with; defaults to hubId (a test sets another to get other_hub). */
  @Volatile var answerHubId: String = hubId
  /** The body of GET /link: {relay, month, usedBytes, limitBytes, asOf}. */
  private val link: JSONObject = JSONObject().put("relay", "off").put("month", Instant.now().toString().take(7))
    .put("usedBytes", 0).put("limitBytes", 1L shl 30).put("asOf", System.currentTimeMillis())

  private val cert = HeldCertificate.Builder().addSubjectAlternativeName("vhub-$hubId.local").build()
  private val spki = MessageDigest.getInstance("SHA-256").digest(cert.certificate.publicKey.encoded)
  val pinV1: String = "sha256/" + Base64.getEncoder().encodeToString(spki)
  val pinV2: String = spki.joinToString("") { "%02x".format(it) }
  val key: String = hex(32)

  private lateinit var server: ServerSocket
  val port: Int get() = server.localPort

  private val tickets = ConcurrentHashMap<String, Boolean>() // ticket -> used
  private val tokens = ConcurrentHashMap<String, String>() // token -> phoneId
  private val updates = ConcurrentHashMap<String, String>() // id -> text
  private val clips = ConcurrentHashMap<String, ByteArray>()
  private val streams = CopyOnWriteArrayList<OutputStream>()
  private val sockets = CopyOnWriteArrayList<Socket>()
  private var lastId = 0

  fun start(): HubStandIn {
    val tls = HandshakeCertificates.Builder().heldCertificate(cert).build()
    server = tls.sslContext().serverSocketFactory.createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    thread(isDaemon = true, name = "hub-accept") {
      while (!server.isClosed) {
        val s = try { server.accept() } catch (_: Exception) { break }
        sockets += s
        thread(isDaemon = true, name = "hub-conn") { serve(s) }
      }
    }
    return this
  }

  fun qrV1(): String = qr().toString()

  fun qrV2(): String = qr().put("v", 2).put("key", key).put("pin", pinV2).toString()

  private fun qr(): JSONObject {
    val ticket = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
    tickets[ticket] = false
    return JSONObject().put("v", 1).put("hubId", hubId).put("host", "vhub-$hubId.local").put("ip", "127.0.0.1")
      .put("port", port).put("pin", pinV1).put("ticket", ticket)
  }

  override fun close() {
    server.close()
    sockets.forEach { runCatching { it.close() } }
  }

  private class Answer(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

  private fun json(status: Int, o: Any) = Answer(status, o.toString().toByteArray())
  private fun error(status: Int, code: String) = json(status, JSONObject().put("error", JSONObject().put("code", code)))

  private fun serve(s: Socket) {
    try {
      val input = BufferedInputStream(s.getInputStream())
      val out = s.getOutputStream()
      while (true) {
        val line = readLine(input) ?: break
        if (line.isEmpty()) continue
        val (method, target) = line.split(" ")
        val headers = mutableMapOf<String, String>()
        while (true) {
          val h = readLine(input) ?: return
          if (h.isEmpty()) break
          headers[h.substringBefore(":").trim().lowercase()] = h.substringAfter(":").trim()
        }
        // Only a Content-Length body is read, unlike an HTTP/1.1 server, which also accepts
        // chunked request bodies; a chunked body would be left in the stream and read as the next
        // request line.
        val body = input.readNBytes(headers["content-length"]?.toInt() ?: 0)
        val path = target.removePrefix("/mobile/v1")
        val token = headers["authorization"]?.removePrefix("Bearer ")
        if (method == "GET" && path == "/events" && known(token)) {
          out.write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nConnection: close\r\n\r\n".toByteArray())
          streams += out
          send(out, "ready", "{}")
          while (input.read() >= 0) { /* open until the phone closes it */ }
          streams -= out
          return
        }
        val a = if (!target.startsWith("/mobile/v1/")) error(404, "not_found")
          else try { answer(method, path, token, body) } catch (_: JSONException) { error(400, "bad_request") }
        out.write(("HTTP/1.1 ${a.status} OK\r\nContent-Type: ${a.type}\r\nContent-Length: ${a.body.size}\r\n\r\n").toByteArray())
        out.write(a.body)
        out.flush()
      }
    } catch (_: Exception) {
    } finally {
      runCatching { s.close() }
      sockets -= s
    }
  }

  private fun answer(method: String, path: String, token: String?, body: ByteArray): Answer {
    if (method == "POST" && path == "/pair") return pair(JSONObject(String(body)))
    if (method == "POST" && path == "/pair/offer") {
      val o = JSONObject(String(body))
      if (tickets[o.optString("ticket")] != false) return error(403, "bad_ticket")
      return json(200, JSONObject().put("offer", hex(16)))
    }
    if (!known(token)) return error(401, "unauthorized")
    val parts = path.split("/").drop(1)
    return when {
      method == "GET" && path == "/link" -> json(200, link)
      method == "POST" && path == "/updates" -> {
        val id = synchronized(this) { (++lastId).toString() }
        updates[id] = JSONObject(String(body)).getString("text")
        changed(id)
        json(201, JSONObject().put("id", id))
      }
      method == "GET" && path == "/updates" ->
        json(200, JSONArray(updates.entries.sortedBy { it.key.toInt() }.map { update(it.key, it.value) }))
      parts.size >= 2 && parts[0] == "updates" && !updates.containsKey(parts[1]) -> error(404, "not_found")
      parts.size == 2 && parts[0] == "updates" -> when (method) {
        "GET" -> json(200, update(parts[1], updates[parts[1]]!!))
        "PATCH" -> {
          updates[parts[1]] = JSONObject(String(body)).getString("text")
          changed(parts[1])
          json(200, update(parts[1], updates[parts[1]]!!))
        }
        "DELETE" -> {
          updates.remove(parts[1])
          changed(parts[1])
          Answer(204)
        }
        else -> error(405, "method")
      }
      method == "GET" && parts.size == 3 && parts[2] == "readback.wav" -> Answer(200, wav(updates[parts[1]]!!), "audio/wav")
      method == "POST" && (path == "/dictate" || path == "/speech") -> {
        val samples = pcmBytes(body) / 2
        val o = JSONObject().put("durationMs", samples / 16).put("samples", samples)
        if (path == "/speech") {
          val id = hex(8)
          clips[id] = wav("heard ${samples / 16} ms")
          o.put("clip", id)
        }
        json(200, o)
      }
      method == "GET" && parts.size == 2 && parts[0] == "clips" && clips.containsKey(parts[1]) -> Answer(200, clips[parts[1]]!!, "audio/wav")
      else -> error(404, "not_found")
    }
  }

  private fun pair(o: JSONObject): Answer {
    val ticket = o.optString("ticket")
    when (tickets[ticket]) {
      null -> return error(403, "bad_ticket")
      true -> return error(409, "ticket_used")
      else -> {}
    }
    if (o.has("grant") && !checkGrant(o.getString("grant"), hubId, o.getString("phone"), o.getString("account"))) {
      return error(403, "bad_grant")
    }
    if (!tickets.replace(ticket, false, true)) return error(409, "ticket_used")
    val phoneId = hex(8)
    val token = hex(32)
    tokens[token] = phoneId
    return json(201, JSONObject().put("hubId", answerHubId).put("phoneId", phoneId).put("token", token))
  }

  private fun known(token: String?) = token != null && tokens.containsKey(token)

  private fun update(id: String, text: String) = JSONObject().put("id", id).put("text", text)

  private fun changed(id: String) = streams.forEach { send(it, "changed", JSONObject().put("id", id).toString()) }

  private fun send(out: OutputStream, event: String, data: String) {
    try {
      synchronized(out) {
        out.write("event: $event\ndata: $data\n\n".toByteArray())
        out.flush()
      }
    } catch (_: Exception) {
      streams -= out
    }
  }

  private fun readLine(input: BufferedInputStream): String? {
    val sb = StringBuilder()
    while (true) {
      val c = input.read()
      if (c < 0) return null
      if (c == '\n'.code) return sb.toString().trimEnd('\r')
      sb.append(c.toChar())
    }
  }

  companion object {
    private val random = SecureRandom()

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** The size of the data chunk of a RIFF/WAVE body. */
    private fun pcmBytes(wav: ByteArray): Int {
      val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
      var at = 12
      while (at + 8 <= wav.size) {
        val size = b.getInt(at + 4)
        if (String(wav, at, 4) == "data") return minOf(size, wav.size - at - 8)
        at += 8 + size
      }
      return 0
    }

    /** PCM16 mono 16 kHz WAV: a 440 Hz tone of 40 ms per character of [text]. */
    private fun wav(text: String): ByteArray {
      val samples = text.length * 640
      val b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
      b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
      for (i in 0 until samples) b.putShort((8000 * Math.sin(2 * Math.PI * 440 * i / 16000)).toInt().toShort())
      return b.array()
    }
  }
}
