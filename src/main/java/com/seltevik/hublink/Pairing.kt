/*
 * Holds one saved pairing between this phone and a hub and turns it into and back from a flat JSON
 * object. toJson and fromJson must use the same key names for stored pairings to load again.
 */
package com.seltevik.hublink

import org.json.JSONObject

/** One established phone↔hub relationship, stored as JSON. */
data class Pairing(
    val hubId: String,
    val ip: String,
    val port: Int,
    val pin: String,
    val phoneId: String,
    val token: String,
    val label: String,
    val pairedAt: Long,
    val account: String = "",
    val hubKey: String = "",
) {
    /** Logical host name derived from [hubId]. */
    val host: String get() = QrPayload.hostFor(hubId)

    /**
     * Writes every field under its own property name, which is the set of keys fromJson reads
     * back.
     */
    fun toJson(): String = JSONObject()
        .put("hubId", hubId).put("ip", ip).put("port", port).put("pin", pin)
        .put("phoneId", phoneId).put("token", token).put("label", label)
        .put("pairedAt", pairedAt).put("account", account).put("hubKey", hubKey)
        .toString()

    companion object {
        // The first eight keys are required, and getString, getInt and getLong throw JSONException
        // if one is missing. account and hubKey use optString, so JSON without them still loads,
        // with empty strings that match the constructor defaults.
        fun fromJson(s: String): Pairing {
            val o = JSONObject(s)
            return Pairing(
                hubId = o.getString("hubId"),
                ip = o.getString("ip"),
                port = o.getInt("port"),
                pin = o.getString("pin"),
                phoneId = o.getString("phoneId"),
                token = o.getString("token"),
                label = o.getString("label"),
                pairedAt = o.getLong("pairedAt"),
                account = o.optString("account"),
                hubKey = o.optString("hubKey"),
            )
        }
    }
}
