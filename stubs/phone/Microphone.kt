/*
 * Stand-in for the phone's microphone (a device part): Robolectric's ShadowAudioRecord reads from it.
 * It hands out the PCM16 samples given to play() in order and advances the clock by the time each
 * read covers (16 samples a millisecond). With nothing left to play, a read waits that long in real
 * time and hears silence, as a quiet room would.
 */
package com.seltevik.hublink.stubs

import java.time.Duration
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

class Microphone : ShadowAudioRecord.AudioRecordSource {
  private val lock = Object()
  private var queued = ShortArray(0)
  /** Samples handed to readers so far, silence included. */
  var heard = 0L; private set
  val drained get() = synchronized(lock) { queued.isEmpty() }

  fun install() = apply { ShadowAudioRecord.setSourceProvider { this } }

  fun play(samples: ShortArray) = synchronized(lock) {
    queued += samples
    lock.notifyAll()
  }

  override fun readInShortArray(out: ShortArray, off: Int, size: Int, blocking: Boolean) =
    take(size) { i, s -> out[off + i] = s }

  override fun readInByteArray(out: ByteArray, off: Int, size: Int, blocking: Boolean) =
    2 * take(size / 2) { i, s ->
      out[off + 2 * i] = s.toByte()
      out[off + 2 * i + 1] = (s.toInt() shr 8).toByte()
    }

  private fun take(max: Int, put: (Int, Short) -> Unit): Int {
    val n = synchronized(lock) {
      if (queued.isEmpty()) lock.wait(max / 16L + 1)
      val k = if (queued.isEmpty()) max else minOf(max, queued.size)
      for (i in 0 until k) put(i, if (queued.isEmpty()) 0 else queued[i])
      if (queued.isNotEmpty()) queued = queued.copyOfRange(k, queued.size)
      heard += k
      k
    }
    ShadowSystemClock.advanceBy(Duration.ofNanos(n * 62_500L))
    return n
  }
}
