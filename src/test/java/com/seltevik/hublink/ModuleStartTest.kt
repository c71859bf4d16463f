package com.seltevik.hublink

import android.os.Looper
import com.seltevik.hublink.stubs.AndroidKeyStoreStandIn
import expo.modules.kotlin.ModuleHost
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModuleStartTest {
  private val context get() = RuntimeEnvironment.getApplication()

  @Before fun keystore() = AndroidKeyStoreStandIn.install()

  @Test fun startsEmptyAndKeepsPrefs() {
    val host = ModuleHost(HubLinkModule(), context).apply { create() }
    assertNull(host.call("getPairing"))
    assertEquals(mapOf("wifi" to false), host.call("networkStatus"))
    host.call("prefsSet", "theme", "dark")
    assertEquals("dark", host.call("prefsGet", "theme"))
    // Setting null is expected to remove the entry, so the next read gives null.
    host.call("prefsSet", "theme", null)
    assertNull(host.call("prefsGet", "theme"))
    host.destroy()
  }

  @Test fun keystoreBoxKeepsSecretAcrossInstancesAndDropsUndecryptable() {
    KeystoreBox(context, "t_alias", "t_prefs").put("secret".toByteArray())
    assertEquals("secret", String(KeystoreBox(context, "t_alias", "t_prefs").get()!!))
    // Deleting the alias removes the key but leaves the stored data in t_prefs, so get() cannot
    // decrypt it and must give null rather than throw.
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("t_alias")
    assertNull(KeystoreBox(context, "t_alias", "t_prefs").get())
  }
}
