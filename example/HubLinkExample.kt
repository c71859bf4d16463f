/*
 * The host's part of running HubLink, as Expo does in the app, under Robolectric: it starts the hub
 * stand-in and the phone parts, creates the module, runs OnCreate, brings Wi-Fi up and calls a few
 * functions the way the JavaScript does, printing each answer and event.
 * Run: mvn -q -B test -Dtest=HubLinkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.seltevik.hublink.example

import com.seltevik.hublink.HubLinkModule
import com.seltevik.hublink.stubs.AndroidKeyStoreStandIn
import com.seltevik.hublink.stubs.HubStandIn
import com.seltevik.hublink.stubs.PhoneLan
import com.seltevik.hublink.stubs.PhoneWifi
import expo.modules.kotlin.ModuleHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HubLinkExample {
  @Test fun run() {
    val context = RuntimeEnvironment.getApplication()
    AndroidKeyStoreStandIn.install()
    val hub = HubStandIn().start()
    val lan = PhoneLan(context).add("Kitchen hub", hub.port, hub.hubId).start()
    val host = ModuleHost(HubLinkModule(), context).apply { create() }
    PhoneWifi(context).up()
    println("deviceModel: " + host.call("deviceModel") + ", networkStatus: " + host.call("networkStatus"))
    host.call("prefsSet", "theme", "dark")
    println("prefsGet: " + host.call("prefsGet", "theme"))

    println("discover: " + host.callAsync("discover", 1500).await())
    println("pair: " + host.callAsync("pair", hub.qrV1(), "Kitchen").await())
    println("getPairing: " + host.call("getPairing"))
    println("request POST: " + host.callAsync("request", "POST", "/updates", "{\"text\":\"milk\"}").await())
    println("request GET: " + host.callAsync("request", "GET", "/updates", null).await())
    host.call("subscribe")
    repeat(300) { if (host.events("onSse").size < 2) Thread.sleep(10) }
    host.events.forEach { (name, body) -> println("event $name: $body") }

    host.destroy()
    lan.close()
    hub.close()
  }
}
