/*
 * Stand-in for the phone's LAN as DNS-SD sees it (a device part that Robolectric lacks): while
 * started, it watches Robolectric's ShadowNsdManager and, as the platform would, announces the
 * given _vhub._tcp services to each discovery listener and answers each resolve with the service's
 * name, 127.0.0.1, its port and its TXT hubId (none when hubId is null).
 */
package com.seltevik.hublink.stubs

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf

class PhoneLan(context: Context) : java.io.Closeable {
  class Service(val name: String, val port: Int, val hubId: String?)

  private val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
  private val services = mutableListOf<Service>()
  private val answered = mutableSetOf<Any>()
  @Volatile private var open = true

  fun add(name: String, port: Int, hubId: String?): PhoneLan = apply { services += Service(name, port, hubId) }

  fun start(): PhoneLan = apply {
    thread(isDaemon = true, name = "phone-lan") {
      while (open) {
        runCatching { answer() } // the shadow keeps its listeners in plain maps
        Thread.sleep(10)
      }
    }
  }

  private fun answer() {
    nsd.getDiscoveryListeners(TYPE)?.filter { answered.add(it) }?.forEach { l ->
      services.forEach { l.onServiceFound(info(it)) }
    }
    for (s in services) {
      nsd.getResolveListeners(info(s))?.filter { answered.add(it) }?.forEach { l ->
        l.onServiceResolved(info(s).apply {
          @Suppress("DEPRECATION")
          host = InetAddress.getByName("127.0.0.1")
          port = s.port
          s.hubId?.let { setAttribute("hubId", it) }
        })
      }
    }
  }

  private fun info(s: Service) = NsdServiceInfo().apply { serviceName = s.name; serviceType = TYPE }

  override fun close() { open = false }

  private companion object { const val TYPE = "_vhub._tcp" }
}
