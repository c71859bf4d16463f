/*
 * Stand-in for the phone's Wi-Fi (a device part): brings a Wi-Fi network up or down by calling the
 * network callbacks registered with Robolectric's ShadowConnectivityManager, as the platform
 * would. Each network is a fresh ShadowNetwork whose socket factory opens plain sockets.
 */
package com.seltevik.hublink.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

class PhoneWifi(context: Context) {
  private val cm = context.getSystemService(ConnectivityManager::class.java)
  var network: Network? = null; private set

  fun up(): Network = ShadowNetwork.newInstance(++lastId).also { n ->
    network = n
    shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(n) }
  }

  fun down() {
    val n = network ?: return
    network = null
    shadowOf(cm).networkCallbacks.toList().forEach { it.onLost(n) }
  }

  private companion object { var lastId = 100 }
}
