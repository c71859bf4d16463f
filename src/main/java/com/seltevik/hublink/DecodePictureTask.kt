/*
 * Resolves {"status":"ok","text":...} when the module's picture decode returns text, and
 * {"status":"none"} on null or any exception.
 */
package com.seltevik.hublink

import expo.modules.kotlin.Promise

internal class DecodePictureTask(private val module: HubLinkModule, private val uri: android.net.Uri, private val promise: Promise) : Runnable {
  override fun run() {
    try {
      val text = module.decodePicture(uri)
      promise.resolve(if (text == null) mapOf("status" to "none") else mapOf("status" to "ok", "text" to text))
    } catch (_: Exception) {
      promise.resolve(mapOf("status" to "none"))
    }
  }
}
