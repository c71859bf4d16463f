/*
 * Links this phone to a hub through the account, from the hub's v2 QR: the hub's offer, the
 * account's signed grant for it, then the pairing itself. Each step is reported through step.
 */
package com.seltevik.hublink

import javax.net.SocketFactory
import org.json.JSONObject

class Linker(
    private val account: AccountClient,
    private val key: PhoneKey,
    private val socketFactory: () -> SocketFactory?,
) {
    fun link(qrText: String, label: String, step: (String) -> Unit): Pairing {
        step("scan")
        val qr = QrPayload.parseV2(qrText)
        val accountId = account.fresh().sub
        val client = HubClient(qr.hubId, qr.ip, qr.port, qr.pin, socketFactory())
        try {
            step("offer")
            val offer = client.pairOffer(qr.ticket, accountId, key.publicHex).getString("offer")
            step("link")
            val body = JSONObject().put("account", accountId).put("device", key.deviceId)
                .put("phone", key.publicHex).put("hub", qr.hubId).put("hubKey", qr.key)
                .put("offer", offer).put("nonce", account.deviceChallenge())
            body.put("signature", key.sign(body))
            val grant = account.deviceLink(body).getString("grant")
            step("pair")
            val r = client.pairV2(JSONObject().put("ticket", qr.ticket).put("label", label)
                .put("phone", key.publicHex).put("account", accountId).put("grant", grant))
            if (r.optString("hubId") != qr.hubId) throw HubError("other_hub", "hub answered with another id")
            val saved = Pairing(qr.hubId, qr.ip, qr.port, qr.pin, r.getString("phoneId"), r.getString("token"),
                label, System.currentTimeMillis(), account = accountId, hubKey = qr.key)
            step("done")
            return saved
        } finally {
            client.close()
        }
    }
}
