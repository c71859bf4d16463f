/*
 * Playback state lives on the module: talkGen, talkPlayDone and talkPlayer are set here and read
 * by finishPlay. The clip is tried first, and the update readback is fetched only when the clip
 * gave no audio.
 */
package com.seltevik.hublink

import android.media.AudioAttributes
import android.media.MediaPlayer
import expo.modules.kotlin.Promise
import java.io.File

/** Downloads a hub-made answer (its clip, else its update readback) and plays
 *  it through a MediaPlayer guarded by the talk generation. Resolves "none"
 *  when nothing could be fetched or played; otherwise the promise is handed to
 *  the module and settled when playback finishes. Runs off the JS thread. */
internal class PlayReplyTask(
    private val module: HubLinkModule,
    private val clip: String?,
    private val updateId: String?,
    private val promise: Promise
) : Runnable {
    override fun run() {
        try {
            val (pairing, hub) = module.current()
            // Names may hold only letters, digits, underscore and hyphen, 1 to 64 characters here
            // and 1 to 80 for update ids, so they cannot add path segments to the download URL.
            var audio: ByteArray? = null
            if (clip != null && Regex("^[A-Za-z0-9_-]{1,64}$").matches(clip)) {
                val (st, b) = hub.download(pairing.token, "/clips/$clip")
                // A non-200 status or an empty body leaves audio null, so the readback fallback
                // still runs.
                if (st == 200 && b.isNotEmpty()) audio = b
            }
            if (audio == null && updateId != null && Regex("^[A-Za-z0-9_-]{1,80}$").matches(updateId)) {
                val (st, b) = hub.download(pairing.token, "/updates/$updateId/readback.wav")
                if (st == 200 && b.isNotEmpty()) audio = b
            }
            if (audio == null) {
                promise.resolve("none")
                return
            }
            // Write to the cache dir and play from there.
            val file = File(module.activeContext.cacheDir, "talk-reply.wav")
            file.writeBytes(audio)
            // Any earlier playback is silenced first; then the generation is bumped, and since
            // both listeners capture myGen, a finish from an older player carries a stale number.
            // The module lock holds a barge-in hush back until this player is installed.
            module.talkHush()
            synchronized(module) {
                module.talkGen += 1
                val myGen = module.talkGen
                val mp = MediaPlayer()
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                try {
                    mp.setDataSource(file.absolutePath)
                    mp.setOnCompletionListener { module.finishPlay(myGen, "done") }
                    mp.setOnErrorListener { _, _, _ -> module.finishPlay(myGen, "cut"); true }
                    mp.prepare()
                } catch (e: Exception) {
                    mp.release()
                    throw e
                }
                // Handed over only once the player is ready, so a failure resolves "none".
                module.talkPlayDone = promise
                module.talkPlayer = mp
                // The VAD is told the phone is speaking just before playback starts.
                module.vad.speaking = true
                module.talkPlayer?.start()
            }
        } catch (_: Exception) {
            promise.resolve("none")
        }
    }
}
