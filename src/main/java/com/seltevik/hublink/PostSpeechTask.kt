/*
 * Sends recorded PCM to /speech on the current hub using the pairing token, as a WAV built by
 * Wav.wrap. It resolves the same status, body and retryAfter map as RequestTask, and reports hub
 * errors to the module before rejecting.
 */
package com.seltevik.hublink

import expo.modules.kotlin.Promise

/** Posts recorded PCM to the hub off the JS thread; WAV-wrapping happens here. */
internal class PostSpeechTask(
    private val module: HubLinkModule,
    private val pcm: ByteArray,
    private val promise: Promise
) : Runnable {
    override fun run() {
        try {
            val (pairing, hub) = module.current()
            val r = hub.postWav(pairing.token, "/speech", Wav.wrap(pcm))
            promise.resolve(mapOf("status" to r.status, "body" to r.body, "retryAfter" to r.retryAfter))
        } catch (e: HubError) {
            module.reportFailure(e)
            promise.reject("ERR_${e.code.uppercase()}", e.message, e)
        } catch (e: Exception) {
            promise.reject("ERR_NETWORK", e.message, e)
        }
    }
}
