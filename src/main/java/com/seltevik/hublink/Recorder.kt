/*
 * Captures microphone audio on a background thread into a shared in-memory buffer until stop,
 * cancel or a 30 s cap ends it. start opens AudioRecord and spawns the reader loop. stop and
 * cancel both go through halt, which ends the loop and frees the recorder; stop then hands back
 * the bytes, while cancel discards them.
 */
package com.seltevik.hublink

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream

// Orchestration around the AudioRecord source: buffers PCM16 mono 16 kHz bytes
// and signals auto-stop once 30 s has been captured. A second start() is a no-op.
class Recorder(private val onAutoStop: () -> Unit) {
    /**
     * Shared by the reader thread and callers, and every access is inside synchronized(buf).
     */
    private val buf = ByteArrayOutputStream()
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    @Volatile private var running = false
    val isRecording: Boolean get() = running

    fun start() {
        if (running) return
        // The internal buffer is at least 8192 bytes, even when the platform minimum is smaller.
        val min = AudioRecord.getMinBufferSize(TalkMic.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val ar = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, TalkMic.RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 8192))
        if (ar.state != AudioRecord.STATE_INITIALIZED) { ar.release(); throw HubError("mic", "microphone unavailable") }
        synchronized(buf) { buf.reset() }
        record = ar; running = true; ar.startRecording()
        thread = Thread {
            val chunk = ByteArray(4096)
            while (running) {
                val n = ar.read(chunk, 0, chunk.size)
                if (n > 0) {
                    // cap at 960 000 bytes (30 s of PCM16 mono 16 kHz)
                    val doneByCap = synchronized(buf) {
                        // Writes only up to the remaining room: 960 000 = 16 000 samples/s × 2
                        // bytes × 30 s.
                        buf.write(chunk, 0, minOf(n, 960_000 - buf.size()))
                        buf.size() >= 960_000
                    }
                    // onAutoStop runs on the vhub-mic thread, not on the caller's thread.
                    if (doneByCap) { running = false; onAutoStop() }
                }
            }
        }.apply { name = "vhub-mic"; start() }
    }

    // Stop capturing and return the PCM16LE bytes (null if under one sample).
    fun stop(): ByteArray? {
        halt()
        val pcm = synchronized(buf) { buf.toByteArray().also { buf.reset() } }
        return if (pcm.size >= 2) pcm else null
    }

    fun cancel() { halt(); synchronized(buf) { buf.reset() } }

    private fun halt() {
        running = false
        thread?.join(500)
        thread = null
        record?.let { try { it.stop() } catch (_: Exception) {} ; it.release() }
        record = null
    }
}
