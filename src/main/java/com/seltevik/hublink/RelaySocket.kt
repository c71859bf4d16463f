/*
 * Presents a relay websocket as a java.net.Socket, so code written for blocking TCP sockets can
 * use it. connect opens the websocket through the dialer and answers the server's challenge with a
 * signed ticket. It then waits on a latch until the server reports ready or the link fails, and
 * schedules periodic renewal signed against that same challenge. Incoming binary frames are queued
 * in inbox and drained by the input stream, while the output stream splits writes into frames and
 * throttles on the websocket's send queue. Failure and close both queue the EOF sentinel so a
 * blocked reader wakes, and the first recorded failure decides what later reads and writes throw.
 */
package com.seltevik.hublink

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.min

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONObject

/** A [Socket] whose bytes ride a relay websocket instead of TCP. */
class RelaySocket(private val dialer: RelayDialer) : Socket() {

    /**
     * Filled by the listener thread in arrival order; the queue has no capacity limit, so put
     * never blocks the callback.
     */
    private val inbox = LinkedBlockingQueue<ByteArray>()

    @Volatile private var ws: WebSocket? = null
    /**
     * Kept from the server's challenge message and reused by every renewal; renew does nothing
     * while it is null.
     */
    @Volatile private var challenge: String? = null
    /**
     * Once true, later text messages are ignored.
     */
    @Volatile private var ready = false
    @Volatile private var isOpen = false
    @Volatile private var isShut = false
    /**
     * fail never replaces an existing value, so this keeps the first cause seen.
     */
    @Volatile private var failure: IOException? = null
    /**
     * Read timeout in milliseconds; 0 makes reads block until data or EOF arrives.
     */
    @Volatile private var timeout = 0
    private var endpoint: InetSocketAddress? = null
    private var renewal: ScheduledFuture<*>? = null

    override fun connect(ep: SocketAddress) = connect(ep, 0)
    override fun connect(ep: SocketAddress, connectTimeout: Int) {
        if (isShut) throw SocketException("closed")
        endpoint = ep as? InetSocketAddress
        val ticket = dialer.ticket()
        // Released by ready, close or failure, whichever comes first; connect tells them apart by
        // checking ready afterwards.
        val armed = CountDownLatch(1)
        ws = dialer.open(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (ready) return
                val obj = try { JSONObject(text) } catch (e: Exception) { return }
                when {
                    obj.has("challenge") -> {
                        challenge = obj.getString("challenge")
                        webSocket.send(JSONObject().put("ticket", ticket)
                            .put("signature", dialer.sign(challenge!!, ticket))
                            .put("ack", true).toString())
                    }
                    obj.optBoolean("ready") -> { ready = true; armed.countDown() }
                }
            }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Frames may arrive before connect returns; they wait here until the input stream
                // is read.
                inbox.put(bytes.toByteArray())
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                fail(RelayClosed(code, reason)); webSocket.close(1000, null); armed.countDown()
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                fail(RelayClosed(code, reason)); armed.countDown()
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                fail(if (t is IOException) t else IOException(t)); armed.countDown()
            }
        })
        // A timeout of 0 still caps the handshake at 20 s; connect(ep, 5000) waits at most 5 s.
        val budget = if (connectTimeout > 0) connectTimeout.toLong() else 20_000L
        if (!armed.await(budget, TimeUnit.MILLISECONDS)) {
            ws?.cancel(); throw SocketTimeoutException("relay handshake timed out")
        }
        // The latch fired without ready, so a close or failure came first, and its recorded cause
        // is thrown.
        if (!ready) { ws?.cancel(); throw failure ?: IOException("relay refused") }
        isOpen = true
        dialer.opened++
        val every = dialer.renewEvery()
        renewal = dialer.timer.scheduleWithFixedDelay(
            this::renew, every, every, TimeUnit.MILLISECONDS)
    }

    private fun renew() {
        // Each fresh ticket is signed against the original challenge, not a new one.
        val bound = challenge ?: return
        if (isShut) return
        try {
            val fresh = dialer.ticket()
            ws?.send(JSONObject().put("ticket", fresh)
                .put("signature", dialer.sign(bound, fresh)).toString())
        } catch (ignored: Exception) { /* renewal is best effort */ }
    }

    private fun fail(e: IOException) {
        if (failure == null) failure = e
        dialer.lastError = failure
        // Wakes any reader blocked in take or poll; extra sentinels from repeated callbacks do no
        // harm because reads put the sentinel back.
        inbox.put(EOF)
    }

    override fun getInputStream(): InputStream {
        if (!isOpen) throw SocketException("not connected")
        return input
    }

    override fun getOutputStream(): OutputStream {
        if (!isOpen) throw SocketException("not connected")
        return output
    }

    // Frame currently being read and the offset into it.
    private var cur: ByteArray? = null
    private var pos = 0
    private val input = object : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            var seg = cur
            // A new frame is taken only when the current one is used up, so one read never spans
            // two frames: a 10-byte frame read with len 4 returns 4, 4, then 2.
            if (seg == null || pos >= seg.size) {
                val next =
                    if (timeout > 0) inbox.poll(timeout.toLong(), TimeUnit.MILLISECONDS)
                        ?: throw SocketTimeoutException("read timed out")
                    else inbox.take()
                if (next === EOF) {
                    // Putting the sentinel back makes every later read end the same way instead of
                    // blocking on an empty queue.
                    inbox.put(EOF)
                    val close = failure
                    // A normal close (1000) reads as end of stream, not an error.
                    if (close is RelayClosed && close.code == 1000) return -1
                    throw close ?: SocketException("closed")
                }
                seg = next
                cur = seg
                pos = 0
            }
            val n = min(len, seg.size - pos)
            System.arraycopy(seg, pos, b, off, n)
            pos += n
            return n
        }
        // Counts only the unread rest of the current frame, not frames still queued.
        override fun available() = cur?.let { it.size - pos } ?: 0
        override fun close() = this@RelaySocket.close()
    }

    private val output = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(b: ByteArray, off: Int, len: Int) {
            var at = off
            var rest = len
            while (rest > 0) {
                val socket = ws ?: throw SocketException("not connected")
                failure?.let { throw it }
                // Wait while more than 1 MiB is queued on the websocket, giving up after about 30 s.
                var backoff = 0
                // 1 shl 20 is 1,048,576 bytes; 6000 sleeps of 5 ms give the 30 s limit, and close
                // ends the wait early.
                while (socket.queueSize() > 1 shl 20) {
                    if (isShut || ++backoff > 6000) throw SocketTimeoutException("relay write stalled")
                    Thread.sleep(5)
                }
                // A 150,000-byte write goes out as frames of 65528, 65528 and 18944 bytes.
                val n = min(rest, MAX_FRAME)
                // The slice is copied, so the caller may reuse its buffer once write returns; a
                // false result prefers the recorded failure over a generic error.
                if (!socket.send(b.copyOfRange(at, at + n).toByteString()))
                    throw failure ?: SocketException("relay closed")
                at += n
                rest -= n
            }
        }
        override fun close() = this@RelaySocket.close()
    }

    override fun close() {
        if (isShut) return
        isShut = true
        renewal?.cancel(false)
        ws?.close(1000, null)
        inbox.put(EOF)
        // After a local close, reads see a 1000 close, which the input stream reports as end of
        // stream.
        failure = failure ?: RelayClosed(1000, "closed")
    }

    /**
     * State comes only from isOpen and isShut; the TCP options below are accepted without effect
     * and report fixed values.
     */
    override fun isConnected() = isOpen
    override fun isClosed() = isShut
    override fun isBound() = isOpen
    override fun isInputShutdown() = isShut
    override fun isOutputShutdown() = isShut
    override fun getInetAddress(): InetAddress? = endpoint?.address
    override fun getPort() = endpoint?.port ?: 0
    override fun getLocalAddress(): InetAddress = InetAddress.getLoopbackAddress()
    override fun getLocalPort() = 0
    override fun getLocalSocketAddress(): SocketAddress? = null
    override fun getRemoteSocketAddress(): SocketAddress? = endpoint
    override fun setSoTimeout(t: Int) { timeout = t }
    override fun getSoTimeout() = timeout
    override fun setTcpNoDelay(on: Boolean) {}
    override fun getTcpNoDelay() = true
    override fun setKeepAlive(on: Boolean) {}
    override fun getKeepAlive() = true
    override fun setSoLinger(on: Boolean, linger: Int) {}
    override fun getSoLinger() = -1
    override fun shutdownInput() {}
    override fun shutdownOutput() {}
    override fun setReceiveBufferSize(size: Int) {}
    override fun getReceiveBufferSize() = 64 * 1024
    override fun setSendBufferSize(size: Int) {}
    override fun getSendBufferSize() = 64 * 1024
    override fun toString() = "RelaySocket(${endpoint?.hostString})"

    companion object {
        // Largest payload sent in one websocket frame.
        const val MAX_FRAME = 65528

        // Queue sentinel for stream end, compared by identity.
        private val EOF = ByteArray(0)
    }
}
