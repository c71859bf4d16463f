/*
 * Lets a socket-based client reach the hub over a relay WebSocket by handing out RelaySocket
 * objects in place of TCP sockets. Every createSocket overload funnels into the no-argument one
 * and, where an address is given, connects the new socket at once. The dialer also holds internal
 * helpers that the RelaySocket built with it can reach: ticket fetching, challenge signing,
 * WebSocket opening on the outer client, and a renewal timer and interval.
 */
package com.seltevik.hublink

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// The relay transport as a SocketFactory: createSocket() returns an unconnected
// RelaySocket instead of real TCP.
class RelayDialer(
    private val relayUrl: String,
    private val account: AccountClient,
    private val key: PhoneKey,
    private val accountId: String,
    private val outer: OkHttpClient = OkHttpClient.Builder().pingInterval(25, TimeUnit.SECONDS).build(),
    private val renewMs: Long = 240_000, // renew the ticket every 4 min
) : SocketFactory() {
    /**
     * A single daemon thread, so it never keeps the JVM alive; shutdown stops it.
     */
    internal val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "relay-renew").apply { isDaemon = true }
    }

    @Volatile var lastError: IOException? = null
    @Volatile var opened: Int = 0

    override fun createSocket(): Socket = RelaySocket(this)
    /**
     * An unresolved address keeps the host name as given, with no local DNS lookup.
     */
    override fun createSocket(host: String, port: Int): Socket =
        createSocket().also { it.connect(InetSocketAddress.createUnresolved(host, port)) }
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        createSocket(host, port)
    override fun createSocket(host: InetAddress, port: Int): Socket =
        createSocket().also { it.connect(InetSocketAddress(host, port)) }
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        createSocket(address, port)

    fun shutdown() { timer.shutdownNow() }

    /**
     * Stores the failure in lastError before rethrowing, so it stays readable afterwards.
     */
    internal fun ticket(): String =
        try { account.phoneTicket(key, accountId) } catch (e: IOException) { lastError = e; throw e }
    internal fun sign(challenge: String, ticket: String): String = key.sign(
        JSONObject().put("challenge", challenge).put("ticket", ticket))
    internal fun open(listener: WebSocketListener): WebSocket =
        outer.newWebSocket(Request.Builder().url(relayUrl).build(), listener)
    internal fun renewEvery(): Long = renewMs
}
