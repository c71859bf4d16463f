package com.seltevik.hublink

import com.seltevik.hublink.stubs.AccountStandIn
import com.seltevik.hublink.stubs.AccountStandIn.User
import com.seltevik.hublink.stubs.AndroidKeyStoreStandIn
import com.seltevik.hublink.stubs.Browser
import com.seltevik.hublink.stubs.HubStandIn
import com.seltevik.hublink.stubs.PhoneLan
import com.seltevik.hublink.stubs.PhoneWifi
import com.seltevik.hublink.stubs.RelayStandIn
import expo.modules.kotlin.ModuleHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountTest {
  private val context get() = RuntimeEnvironment.getApplication()
  private val accounts = AccountStandIn(User(ANN, "pw1"), User(BOB, "temp", mustChangePassword = true)).start()
  private val hub = HubStandIn().start().apply { checkGrant = accounts::checkGrant }
  private val relay = RelayStandIn(accounts).start().apply { hubs[hub.hubId] = hub.port }
  private lateinit var host: ModuleHost
  private lateinit var wifi: PhoneWifi

  @Before fun start() {
    AndroidKeyStoreStandIn.install()
    host = ModuleHost(HubLinkModule(), context).apply { create() }
    wifi = PhoneWifi(context)
  }

  @After fun stop() {
    runCatching { host.destroy() }
    relay.close(); hub.close(); accounts.close()
  }

  private fun call(name: String, vararg args: Any?) = host.callAsync(name, *args).await()
  private fun configure() = host.call("configureAccount", accounts.config(relay.url))
  private fun signIn() = call("signIn", ANN, "pw1").value
  private fun google() = Browser().open(host.call("startGoogle") as String)
  private fun view(email: String, method: String) = mapOf("email" to email, "method" to method, "signedIn" to true)

  private fun route(want: String): Map<String, Any?> {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
      host.events("onRoute").lastOrNull()?.takeIf { it["route"] == want }?.let { return it }
      check(System.currentTimeMillis() < end) { "no route $want: ${host.events("onRoute").lastOrNull()}" }
      Thread.sleep(10)
    }
  }

  @Test fun configureAccountMakesOneClientPerConfig() {
    assertEquals(false, host.call("configureAccount", "{}"))
    assertEquals(true, configure())
    val client = (host.module as HubLinkModule).account
    assertNotNull(client)
    assertEquals(true, configure())
    assertSame(client, (host.module as HubLinkModule).account)
    assertNull(host.call("accountSession"))
    assertEquals(view(ANN, "email"), signIn())
    assertEquals(view(ANN, "email"), host.call("accountSession"))
  }

  @Test fun signInRefusesAndTakesANewPassword() {
    val none = call("signIn", ANN, "pw1")
    assertEquals("ERR_ACCOUNT_UNAUTHORIZED/0", "${none.code}/${none.message}")
    configure()
    assertEquals("ERR_ACCOUNT_UNAUTHORIZED", call("signIn", ANN, "wrong").code)
    assertEquals(view(BOB, "email"), call("signIn", BOB, "temp").value)
  }

  @Test fun meAndAgreeRefreshAnExpiredIdTokenOnce() {
    configure(); signIn()
    accounts.clockAheadMs = 2 * 3_600_000
    assertEquals(ANN, JSONObject(call("me").value as String).getString("email"))
    val agreed = JSONObject(call("agree", true).value as String).getJSONObject("terms")
    assertEquals("2024-01/true", "${agreed["version"]}/${agreed["share"]}")
  }

  @Test fun signUpMailsACodeThatConfirmsTheAccount() {
    configure()
    assertNull(call("signUp", CAT, true, false).code)
    val code = accounts.mailbox.getValue(CAT)
    val wrong = if (code == "000000") "000001" else "000000"
    assertEquals("ERR_ACCOUNT_BAD_REQUEST", call("confirmSignUp", CAT, wrong, "pw3").code)
    assertEquals(view(CAT, "email"), call("confirmSignUp", CAT, code, "pw3").value)
    assertEquals(true, JSONObject(call("me").value as String).getJSONObject("terms")["share"])
    assertEquals("ERR_ACCOUNT_CONFLICT", call("signUp", CAT, false, false).code)
  }

  @Test fun signOutEndsTheSessionAndDropsThePairing() {
    configure(); signIn(); wifi.up()
    call("pair", hub.qrV1(), "Kitchen")
    val out = call("signOut")
    assertTrue(out.code == null && out.value == null)
    assertNull(host.call("accountSession"))
    assertNull(host.call("getPairing"))
  }

  @Test fun googleSignInChecksStateAndToken() {
    configure()
    val url = host.call("startGoogle") as String
    assertTrue(Regex("[?&]state=.+&nonce=.+&code_challenge_method=S256&code_challenge=").containsMatchIn(url))
    val back = Browser().open(url)
    assertEquals("ERR_ACCOUNT_EXPIRED_LOGIN", call("finishGoogle", back.replace("state=", "state=x")).code)
    assertEquals(view(ANN, "google"), call("finishGoogle", google()).value)
    val late = google()
    host.call("cancelGoogle")
    assertEquals("ERR_ACCOUNT_EXPIRED_LOGIN", call("finishGoogle", late).code)
    accounts.audience = "someone-else"
    assertEquals("ERR_ACCOUNT_TOKEN_INVALID", call("finishGoogle", google()).code)
  }

  @Test fun linkHubStepsThroughTheAccount() {
    configure(); wifi.up()
    assertEquals("ERR_ACCOUNT_UNAUTHORIZED", call("linkHub", hub.qrV2(), "Kitchen").code)
    signIn()
    assertEquals("ERR_OLD_QR", call("linkHub", hub.qrV1(), "Kitchen").code)
    val meta = call("linkHub", hub.qrV2(), "Kitchen").value as Map<*, *>
    assertEquals("${hub.hubId}/true", "${meta["hubId"]}/${meta["linked"]}")
    assertEquals(listOf("scan", "offer", "link", "pair", "done"), host.events("onLink").drop(2).map { it!!["step"] })
    assertNotNull(host.call("route"))
  }

  @Test fun routeGoesHomeAwayAndBack() {
    configure(); signIn(); wifi.up()
    call("linkHub", hub.qrV2(), "Kitchen")
    route("home")
    wifi.down()
    route("away")
    val list = call("request", "GET", "/updates", null).value as Map<*, *>
    assertEquals("200/[]", "${list["status"]}/${list["body"]}")
    accounts.clockAheadMs = 31 * 86_400_000L
    assertEquals("ERR_ACCOUNT_UNAUTHORIZED", call("me").code)
    host.call("retryRoute")
    assertEquals(false, route("signedOut")["signedIn"])
    signIn()
    relay.allowanceBytes = 0
    host.call("retryRoute")
    assertEquals(ConnectionManager.nextUtcMonth(System.currentTimeMillis()).toDouble(), route("limit")["quotaUntil"])
    call("setAddress", "127.0.0.2")
    PhoneLan(context).add("Kitchen hub", hub.port, hub.hubId).start().use {
      wifi.up()
      val end = System.currentTimeMillis() + 10_000
      while ((host.call("getPairing") as Map<*, *>)["address"] != "127.0.0.1") {
        check(System.currentTimeMillis() < end); Thread.sleep(10)
      }
      host.call("retryRoute")
      route("home")
    }
  }

  companion object {
    const val ANN = "ann@example.com"
    const val BOB = "bob@example.com"
    const val CAT = "cat@example.com"
  }
}
