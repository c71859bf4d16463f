/*
 * Finds hubs on the LAN: a DNS-SD browse for _vhub._tcp that lasts the whole timeout, each service
 * found resolved in turn. A hub is its TXT hubId, resolved IPv4 address, port and service name; a
 * service without a hubId or an IPv4 address is skipped.
 */
package com.seltevik.hublink

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.Inet4Address
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class Discovery(context: Context) {
    data class Hub(val hubId: String, val address: String, val port: Int, val name: String)

    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager

    fun find(timeoutMs: Long): List<Hub> {
        val found = LinkedBlockingQueue<NsdServiceInfo>()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) { found.put(info) }
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
            override fun onStartDiscoveryFailed(type: String, code: Int) {}
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
        }
        nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, listener)
        val deadline = System.currentTimeMillis() + timeoutMs
        val hubs = mutableListOf<Hub>()
        try {
            while (true) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                val info = found.poll(left, TimeUnit.MILLISECONDS) ?: continue
                resolve(info, maxOf(1, deadline - System.currentTimeMillis()))?.let { hubs += it }
            }
        } finally {
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
        return hubs
    }

    private fun resolve(info: NsdServiceInfo, waitMs: Long): Hub? {
        val done = CountDownLatch(1)
        var out: NsdServiceInfo? = null
        @Suppress("DEPRECATION")
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onServiceResolved(r: NsdServiceInfo) { out = r; done.countDown() }
            override fun onResolveFailed(r: NsdServiceInfo, code: Int) { done.countDown() }
        })
        if (!done.await(waitMs, TimeUnit.MILLISECONDS)) return null
        val r = out ?: return null
        val hubId = r.attributes["hubId"]?.let { String(it, Charsets.UTF_8) } ?: return null
        @Suppress("DEPRECATION")
        val ip = (r.host as? Inet4Address)?.hostAddress ?: return null
        return Hub(hubId, ip, r.port, r.serviceName)
    }

    companion object {
        const val SERVICE = "_vhub._tcp"
    }
}
