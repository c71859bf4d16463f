package com.seltevik.hublink

import android.net.ConnectivityManager
import com.seltevik.hublink.stubs.AndroidKeyStoreStandIn
import com.seltevik.hublink.stubs.HubStandIn
import com.seltevik.hublink.stubs.PhoneLan
import com.seltevik.hublink.stubs.PhoneWifi
import expo.modules.kotlin.ModuleHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class LocalHubTest {
  private val context get() = RuntimeEnvironment.getApplication()
  private val hub = HubStandIn().start()
  private lateinit var host: ModuleHost
  private lateinit var wifi: PhoneWifi
  private lateinit var lan: PhoneLan

  @Before fun start() {
    AndroidKeyStoreStandIn.install()
    host = newHost()
    wifi = PhoneWifi(context)
    lan = PhoneLan(context)
  }

  @After fun stop() {
    runCatching { host.destroy() }
    lan.close()
    hub.close()
  }

  private fun newHost() = ModuleHost(HubLinkModule(), context).apply { create() }

  private fun call(name: String, vararg args: Any?) = host.callAsync(name, *args).await()

  private fun pair(): Map<*, *> {
    wifi.up()
    return call("pair", hub.qrV1(), "Kitchen").value as Map<*, *>
  }

  private fun sse() = host.events("onSse").map { "${it!!["kind"]}/${it["status"]}/${it["reason"]}" }

  private fun waitFor(f: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!f()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10) }
  }

  @Test fun discoverFindsTheHubOnTheLan() {
    assertEquals(emptyList<Any>(), call("discover", 300).value)
    lan.add("Kitchen hub", hub.port, hub.hubId).start()
    val found = mapOf("hubId" to hub.hubId, "address" to "127.0.0.1", "port" to hub.port, "name" to "Kitchen hub")
    assertEquals(listOf(found), call("discover", 1500).value)
  }

  @Test fun pairSavesTheMetadataThatANewModuleLoads() {
    val meta = pair()
    assertEquals(hub.hubId, meta["hubId"])
    assertEquals("vhub-${hub.hubId}.local", meta["host"])
    assertEquals("127.0.0.1", meta["address"])
    assertEquals(hub.port, meta["port"])
    assertEquals("Kitchen", meta["label"])
    assertEquals(false, meta["linked"])
    assertEquals(hub.pinV2.take(12).uppercase().chunked(4).joinToString(" · "), meta["keyShort"])
    assertTrue((meta["phoneId"] as String).isNotEmpty() && meta["pairedAt"] as Double > 0)
    assertEquals(meta, host.call("getPairing"))
    assertEquals(meta, newHost().call("getPairing"))
  }

  @Test fun pairRejectsBadQrTicketsOtherHubAndWrongPin() {
    wifi.up()
    assertEquals("ERR_BAD_QR", call("pair", "https://example.org", "K").code)
    val qr = hub.qrV1()
    call("pair", qr, "K")
    assertEquals("ERR_TICKET_USED", call("pair", qr, "K").code)
    val wrong = JSONObject(hub.qrV1()).put("ticket", "x".repeat(43)).toString()
    assertEquals("ERR_BAD_TICKET", call("pair", wrong, "K").code)
    val otherPin = JSONObject(hub.qrV1()).put("pin", HubStandIn().pinV1).toString()
    assertEquals("ERR_TLS", call("pair", otherPin, "K").code)
    hub.answerHubId = "0".repeat(32)
    assertEquals("ERR_OTHER_HUB", call("pair", hub.qrV1(), "K").code)
  }

  @Test fun requestReachesTheHubOverWifi() {
    assertEquals("ERR_NOT_PAIRED", call("request", "GET", "/updates", null).code)
    pair()
    val posted = call("request", "POST", "/updates", "{\"text\":\"milk\"}").value
    assertEquals(mapOf("status" to 201, "body" to "{\"id\":\"1\"}", "retryAfter" to null), posted)
    val list = call("request", "GET", "/updates", null).value as Map<*, *>
    assertEquals("[{\"id\":\"1\",\"text\":\"milk\"}]", list["body"])
    val patched = call("request", "PATCH", "/updates/1", "{\"text\":\"oat milk\"}").value as Map<*, *>
    assertEquals("{\"id\":\"1\",\"text\":\"oat milk\"}", patched["body"])
    assertEquals(204, (call("request", "DELETE", "/updates/1", null).value as Map<*, *>)["status"])
    assertEquals(404, (call("request", "GET", "/updates/1", null).value as Map<*, *>)["status"])
    wifi.down()
    assertEquals("ERR_NOT_HOME", call("request", "GET", "/updates", null).code)
  }

  @Test fun subscribeStreamsChangesUntilClosed() {
    host.call("subscribe")
    assertEquals(listOf("error/0/not_paired"), sse())
    pair()
    host.call("subscribe")
    waitFor { sse().size == 3 }
    assertEquals(listOf("open/200/null", "ready/200/null"), sse().drop(1))
    call("request", "POST", "/updates", "{\"text\":\"milk\"}")
    waitFor { sse().size == 4 }
    host.call("subscribe")
    waitFor { sse().size == 6 }
    call("request", "POST", "/updates", "{\"text\":\"eggs\"}")
    waitFor { sse().size == 7 }
    host.call("unsubscribe")
    call("request", "DELETE", "/updates/1", null)
    Thread.sleep(200)
    assertEquals(listOf("changed/200/null", "open/200/null", "ready/200/null", "changed/200/null"), sse().drop(3))
    host.call("subscribe")
    waitFor { sse().size == 9 }
    host.enterBackground()
    assertEquals("closed/0/background", sse().last())
  }

  @Test fun setAddressStoresAnIpv4Address() {
    assertEquals("ERR_NOT_PAIRED", call("setAddress", "127.0.0.1").code)
    val meta = pair()
    CredentialStore(context).apply { save(load()!!.copy(ip = "127.0.0.2")) }
    host.destroy()
    host = newHost()
    assertEquals("127.0.0.2", (host.call("getPairing") as Map<*, *>)["address"])
    assertEquals(meta, call("setAddress", "127.0.0.1").value)
    assertEquals(meta, newHost().call("getPairing"))
    assertEquals("ERR_BAD_ADDRESS", call("setAddress", "hub.local").code)
  }

  @Test fun forgetDropsThePairing() {
    pair()
    val forgot = call("forget")
    assertTrue(forgot.settled && forgot.value == null && forgot.code == null)
    assertNull(host.call("getPairing"))
    assertNull(newHost().call("getPairing"))
  }

  @Test fun wifiComesAndGoes() {
    wifi.up()
    assertEquals(mapOf("wifi" to true), host.call("networkStatus"))
    val cm = context.getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(7)) }
    assertEquals(mapOf("wifi" to true), host.call("networkStatus"))
    wifi.down()
    assertEquals(mapOf("wifi" to false), host.call("networkStatus"))
    assertEquals(listOf(mapOf("wifi" to true), mapOf("wifi" to false)), host.events("onNetwork"))
  }

  @Test fun destroyUnregistersWifiAndClosesTheStream() {
    pair()
    host.call("subscribe")
    waitFor { sse().size == 2 }
    host.destroy()
    val cm = context.getSystemService(ConnectivityManager::class.java)
    assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    val other = newHost()
    wifi.up()
    other.callAsync("request", "POST", "/updates", "{\"text\":\"milk\"}").await()
    Thread.sleep(200)
    assertEquals(listOf("open/200/null", "ready/200/null"), sse())
    other.destroy()
  }

  @Test fun hubClientRequestRules() {
    val qr = QrPayload.parse(hub.qrV1())
    val c = HubClient(qr.hubId, qr.ip, qr.port, qr.pin)
    val token = c.pair(qr.ticket, "K").getString("token")
    assertEquals("method", runCatching { c.request(token, "PUT", "/updates", null) }.exceptionOrNull()?.message)
    assertEquals(200, c.request(token, "post", "/dictate", null).status)
    assertEquals(404, c.request(token, "PATCH", "/updates/9", null).status)
    c.close()
    assertEquals("network", runCatching { c.request(token, "GET", "/updates", null) }.exceptionOrNull().let { (it as HubError).code })
  }

  @Test fun discoveryResolvesEachServiceAndSkipsOneWithoutHubId() {
    lan.add("A", 1001, "a".repeat(32)).add("Printer", 1002, null).add("B", 1003, "b".repeat(32)).start()
    val hubs = Discovery(context).find(800)
    assertEquals(listOf(Discovery.Hub("a".repeat(32), "127.0.0.1", 1001, "A"), Discovery.Hub("b".repeat(32), "127.0.0.1", 1003, "B")), hubs)
  }
}
