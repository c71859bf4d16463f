/*
 * Runs one pairing attempt: the QR text is parsed, a throwaway HubClient built from it (over the
 * module's Wi-Fi socket factory when one is set) pairs using the ticket and label, and the answer
 * becomes the module's saved and current pairing. Any open event stream and hub connection are
 * closed first, so later calls build fresh ones.
 */
package com.seltevik.hublink

import expo.modules.kotlin.Promise

/** Pairs with a hub from its QR text off the JS thread.
 *  Completes with the fresh metadata; leaves the module paired. */
internal class PairTask(
    private val qrText: String,
    private val module: HubLinkModule,
    private val label: String,
    private val promise: Promise
) : Runnable {
    override fun run() {
        try {
            val qr = QrPayload.parse(qrText)
            val client = HubClient(
                qr.hubId, qr.ip, qr.port, qr.pin,
                module.wifi?.socketFactory
            )
            try {
                val body = client.pair(qr.ticket, label)
                // A reply with a missing or different hubId is rejected, so nothing is saved for
                // the wrong hub.
                if (body.optString("hubId") != qr.hubId) throw HubError("other_hub", "hub answered with another id")
                val saved = Pairing(
                    qr.hubId, qr.ip, qr.port, qr.pin,
                    body.getString("phoneId"), body.getString("token"),
                    label, System.currentTimeMillis()
                )
                module.store.save(saved)
                module.closeEvents()
                module.hub?.close()
                module.hub = null
                module.pairing = saved
                promise.resolve(module.meta())
            } finally {
                client.close()
            }
        } catch (e: HubError) {
            // A HubError's code is uppercased after the prefix, so "other_hub" rejects as
            // ERR_OTHER_HUB.
            promise.reject("ERR_${e.code.uppercase()}", e.status.toString(), e)
        } catch (e: Exception) {
            promise.reject("ERR_NETWORK", e.message, e)
        }
    }
}
