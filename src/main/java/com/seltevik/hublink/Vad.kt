/*
 * Turns a stream of PCM frames into utterance events by comparing each frame's RMS with bars built
 * from VadConfig and an adaptive noise floor. Between captures, frames fill a bounded pre-roll
 * queue and may move the floor. A loud enough frame, or a run of them while speaking, opens a Cap
 * seeded with the pre-roll, and later frames are appended until silence or the turn limit closes
 * it. Only busy and speaking are marked volatile.
 */
package com.seltevik.hublink

import kotlin.collections.ArrayDeque

/**
 * Energy based (RMS) voice-activity detection. Algorithm: (a) listen for speech
 * above a threshold, (b) keep a pre-roll of [VadConfig.preroll] frames before
 * onset so the first word isn't clipped, (c) end when silence lasts `endQuietMs`
 * (or the capture exceeds `maxTurnMs`), dropping captures with less than
 * `minSpeechMs` of voiced audio, (d) return the completed utterance.
 *
 * Barge-in: while [speaking] the bar is high (max of bargeThr and 4× adaptive
 * floor) and only [VadConfig.bargeFrames] consecutive loud frames open a capture.
 * Voiced time inside the capture is counted against min(current bar, main bar).
 *
 * While [busy] is set, no new capture is opened.
 */
class Vad(var cfg: VadConfig = VadConfig()) {

    /** While set, no new capture is opened. */
    @Volatile var busy = false
    /** While set, opening a capture requires the barge-in threshold. */
    @Volatile var speaking = false

    /**
     * Updated as 0.95·floor + 0.05·rms only on below-bar frames with no capture open and speaking
     * clear.
     */
    var floor = 0.005          // adaptive ambient noise estimate (RMS)
        private set
    private val pre = ArrayDeque<ShortArray>()
    /**
     * Counts consecutive above-bar frames outside a capture; any quieter frame zeroes it.
     */
    private var bargeRun = 0
    private var cap: Cap? = null

    val capturing get() = cap != null

    private class Cap(
        val chunks: ArrayList<ShortArray>,
        val t0: Double,
        var voiced: Double,
        var quietSince: Double?,
        val thr: Double,
    )

    sealed class Event {
        data class Start(val barge: Boolean) : Event()
        class Utterance(val pcm: ShortArray, val voicedMs: Double) : Event()
        object Dropped : Event()   // a spike that never became real speech
    }

    /**
     * floor, busy and speaking survive a reset.
     */
    fun reset() {
        cap = null; pre.clear(); bargeRun = 0
    }

    /** Feed one PCM frame; returns an event or null. Never blocks. */
    fun frame(x: ShortArray, nowMs: Double, rate: Int = TalkMic.RATE): Event? {
        // For example, 688 samples at 16000 Hz give 43.0 ms.
        val durMs = x.size * 1000.0 / rate
        val rms = Companion.rms(x)

        // While a capture is open, busy, speaking and the floor are ignored and the pre-roll is
        // left untouched.
        cap?.let { c ->
            c.chunks += x
            if (rms > c.thr) { c.voiced += durMs; c.quietSince = null }
            else if (c.quietSince == null) c.quietSince = nowMs
            // quietSince marks the first quiet frame of the current gap; with defaults the gap
            // must span 1100 ms of timestamps, about 26 frames.
            val quietEnough = c.quietSince?.let { nowMs - it >= cfg.endQuietMs } ?: false
            // The turn limit counts from the onset frame, so pre-roll audio does not count toward
            // maxTurnMs.
            if (quietEnough || nowMs - c.t0 > cfg.maxTurnMs) {
                cap = null
                if (c.voiced < cfg.minSpeechMs) return Event.Dropped
                // Chunks are joined in arrival order, pre-roll first, into one new array.
                val total = c.chunks.sumOf { it.size }
                val out = ShortArray(total)
                var off = 0
                for (ch in c.chunks) { ch.copyInto(out, off); off += ch.size }
                return Event.Utterance(out, c.voiced)
            }
            return null
        }

        // No open capture — always keep a short pre-roll.
        pre.addLast(x)
        if (pre.size > cfg.preroll) pre.removeFirst()

        if (busy) return null          // no new capture while busy

        // With the initial floor 0.005, the normal bar is max(0.02, 0.0125) = 0.02 and the barge
        // bar is max(0.06, 0.02) = 0.06.
        val thr = if (speaking) maxOf(cfg.bargeThr, floor * 4) else maxOf(cfg.thr, floor * 2.5)
        if (rms > thr) {
            bargeRun++
            // While speaking, only a run of bargeFrames loud frames opens a capture.
            if (speaking && bargeRun < cfg.bargeFrames) return null
            // Count voiced time against the lower of the current and the main bar.
            val openThr = minOf(thr, maxOf(cfg.thr, floor * 2.5))
            // The current frame was already pushed into pre, so it is among the copied chunks.
            // Voiced time is credited for the loud run so far, for example 3 × 43 = 129 ms on a
            // barge-in, already past the default 100 ms minimum.
            cap = Cap(ArrayList(pre), nowMs, bargeRun * durMs, null, openThr)
            pre.clear(); bargeRun = 0
            return Event.Start(speaking)
        } else {
            bargeRun = 0
            if (!speaking) floor = floor * 0.95 + rms * 0.05   // adapt only when not speaking
        }
        return null
    }

    companion object {
        /**
         * Samples are scaled by 32768, so a full-scale signal gives about 1.0; an empty frame
         * returns 0 instead of dividing by zero.
         */
        fun rms(x: ShortArray): Double {
            if (x.isEmpty()) return 0.0
            var sum = 0.0
            for (s in x) { val v = s / 32768.0; sum += v * v }
            return kotlin.math.sqrt(sum / x.size)
        }
    }
}
