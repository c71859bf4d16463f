/*
 * Downloads the readback WAV for an update id, caches it, stops any current player and starts a
 * new MediaPlayer, resolving true; any failed step resolves false instead.
 */
package com.seltevik.hublink

import expo.modules.kotlin.Promise

internal class ReadbackPlayTask(private val updateId: String, private val module: HubLinkModule, private val promise: Promise) : Runnable {
  override fun run() {
    try {
      // Only 1 to 80 letters, digits, underscores or hyphens pass, so the id is checked before it
      // goes into the request path.
      if (!Regex("^[A-Za-z0-9_-]{1,80}$").matches(updateId)) throw HubError("bad_id", "id")
      val (p, client) = module.current()
      val (status, body) = client.download(p.token, "/updates/$updateId/readback.wav")
      if (status != 200 || body.isEmpty()) { promise.resolve(false); return }

      // The cached file is removed once playback completes.
      val f = java.io.File(module.activeContext.cacheDir, "readback.wav")
      f.writeBytes(body)
      module.stopPlayer()

      val mp = android.media.MediaPlayer()
      try {
        mp.setDataSource(f.absolutePath)
        // The identity check keeps a newer player from being cleared.
        mp.setOnCompletionListener { it.release(); if (module.player === it) module.player = null; f.delete() }
        mp.prepare()
      } catch (e: Exception) {
        mp.release()
        throw e
      }
      mp.start()
      module.player = mp
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }
}
