/*
 * Turns OkHttp server-sent-event callbacks into module.emitSse calls. Each listener keeps the
 * generation it was started under, and once module.sseGen moves on, every callback returns without
 * emitting. The routeGen value is used only when reporting a failure.
 */
package com.seltevik.hublink

import java.io.IOException
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener

/** Generation-guarded events: a listener of an abandoned generation stays
 *  silent. */
class SseListener(
    private val gen: Int,
    private val module: HubLinkModule,
    private val routeGen: Int
) : EventSourceListener() {
    override fun onOpen(eventSource: EventSource, response: Response) {
        if (gen == module.sseGen) module.emitSse("open", response.code, null)
    }

    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        if (gen != module.sseGen) return
        // Only "ready" and "changed" are forwarded; other event types are ignored.
        when (type) {
            "ready" -> module.emitSse("ready", 200, null)
            "changed" -> module.emitSse("changed", 200, null)
        }
    }

    override fun onClosed(eventSource: EventSource) {
        if (gen == module.sseGen) module.emitSse("closed", 0, null)
    }

    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
        if (gen != module.sseGen) return
        // A failure without a response reports status 0, the same value onClosed emits.
        val status = response?.code ?: 0
        // An I/O failure wins over the status, so its kind comes from HubClient.mapIo even when a
        // 401 response exists.
        val kind = when {
            t is IOException -> HubClient.mapIo(t).code
            status == 401 -> "unauthorized"
            else -> "network"
        }
        // Only I/O failures are reported to the module; a 401 is just emitted.
        if (t is IOException) module.reportFailure(HubClient.mapIo(t), routeGen)
        module.emitSse("error", status, kind)
    }
}
