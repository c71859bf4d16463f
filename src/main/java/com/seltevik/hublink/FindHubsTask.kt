/*
 * Runs discovery for timeoutMs, then resolves one map per hub with its hubId, address, port and
 * name; any failure rejects with ERR_DISCOVERY.
 */
package com.seltevik.hublink

import expo.modules.kotlin.Promise

internal class FindHubsTask(private val promise: Promise, private val module: HubLinkModule, private val timeoutMs: Int) : Runnable {
  override fun run() {
    try {
      promise.resolve(
        Discovery(module.activeContext).find(timeoutMs.toLong()).map {
          mapOf("hubId" to it.hubId, "address" to it.address, "port" to it.port, "name" to it.name)
        },
      )
    } catch (e: Exception) {
      promise.reject("ERR_DISCOVERY", e.message, e)
    }
  }
}
