/*
 * Reads mono 16-bit audio at 16 kHz on a daemon thread and feeds it to a Vad in fixed 688-sample
 * frames. start opens the recorder, attaches any echo, noise and gain effects the device offers,
 * resets the Vad and launches the reader. stop clears the shared running flag, waits briefly and
 * resets the Vad again. Events and levels are delivered on the reader thread, which releases the
 * recorder and effects itself when it exits.
 */
package com.seltevik.hublink

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.SystemClock

/**
 * Continuous 16 kHz mic feed into the VAD.
 * A background thread reads 43 ms frames, enables the platform echo canceller,
 * noise suppressor and gain control where available, and runs every frame through
 * Vad; events and throttled levels (while capturing) are reported via [onEvent]/[onLevel].
 */
class TalkMic(
    private val vad: Vad,
    private val onEvent: (Vad.Event) -> Unit,
    private val onLevel: (Double) -> Unit,
) {
    companion object {
        const val RATE = 16000
        const val FRAME = 688          // 688 samples ≈ 43 ms
    }

    /**
     * Volatile because stop writes it from the caller's thread while the reader polls it; the
     * reader also clears it on exit, so isOn turns false after a read failure too.
     */
    @Volatile private var running = false
    private var thread: Thread? = null
    val isOn get() = running

    @SuppressLint("MissingPermission")
    fun start() {
        if (running) return
        val minBuf = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // The buffer holds at least eight frames: 688 samples × 2 bytes × 8 = 11008 bytes.
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,  // AEC-eligible source
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuf, FRAME * 2 * 8),
        )
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            throw HubError("mic", "microphone unavailable")
        }
        val effects: List<AudioEffect> = listOfNotNull(
            if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(rec.audioSessionId) else null,
            if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(rec.audioSessionId) else null,
            if (AutomaticGainControl.isAvailable()) AutomaticGainControl.create(rec.audioSessionId) else null,
        )
        // An effect that refuses to enable stays attached and is still released when the thread
        // ends.
        effects.forEach { try { it.enabled = true } catch (_: Exception) {} }
        vad.reset()
        running = true
        rec.startRecording()
        thread = Thread({
            var lastLevel = 0L
            try {
                while (running) {
                    // Fresh buffer per frame: the VAD keeps references to earlier frames.
                    val buf = ShortArray(FRAME)
                    var n = 0
                    // read may return fewer samples than asked, so this loops until the frame is
                    // full; a zero or negative result stops filling.
                    while (n < FRAME && running) {
                        val r = rec.read(buf, n, FRAME - n)
                        if (r <= 0) break
                        n += r
                    }
                    // A short frame is never passed to the Vad; it ends the thread instead.
                    if (!running || n < FRAME) break
                    val now = SystemClock.elapsedRealtime()
                    vad.frame(buf, now.toDouble())?.let { onEvent(it) }
                    // With 43 ms frames and a gap that must exceed 100 ms, a level goes out about
                    // every third frame, roughly every 129 ms.
                    if (vad.capturing && now - lastLevel > 100) {
                        lastLevel = now
                        onLevel(Vad.rms(buf))
                    }
                }
            } finally {
                runCatching { rec.stop() }
                effects.forEach { runCatching { it.release() } }
                rec.release()
                running = false
            }
        }, "talk-mic").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        thread?.join(500)
        thread = null
        vad.reset()
    }
}
