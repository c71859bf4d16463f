/*
 * Validates the JSON text of a hub QR code and builds a QrPayload only when every field passes,
 * throwing HubError otherwise. parse accepts only v1 codes and parseV2 only v2 codes. parseV2
 * hands a v1 code to parse, so a well-formed v1 surfaces as old_qr while a broken one stays
 * bad_qr. Both check the exact key set first, then test each field against the shared regexes in
 * the companion, and store a host recomputed from hubId.
 */
package com.seltevik.hublink

import org.json.JSONObject

// Strict parse/validation of the relay QR. v1: { v:1, hubId, host, ip, port,
// pin, ticket } exact 7 keys — the pairing shape. v2: { v:2, hubId, host, ip,
// port, key, pin, ticket } exact 8 keys — the device shape. A loose QR (e.g. an
// unrelated URL) converts to bad_qr; a recognized v1 code converts to the
// distinct, stable old_qr.
data class QrPayload(
    val hubId: String,
    val host: String,
    val ip: String,
    val port: Int,
    val pin: String,     // v1: sha256/<base64>=, v2: 64 hex
    val ticket: String,  // pairing ticket
    val key: String = "",// v2 key, 64 hex — "" for v1
    val version: Int = 1,
) {
    companion object {
        private val HUB_ID = Regex("^[0-9a-f]{32}$")
        private val IPV4 = Regex(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$"
        )
        /**
         * The v1 pin is 43 base64 characters plus one '=' pad, which is the 44-character encoding
         * of 32 bytes.
         */
        private val PIN = Regex("^sha256/[A-Za-z0-9+/]{43}=$")
        /**
         * 43 URL-safe base64 characters, the unpadded length of 32 bytes.
         */
        private val TICKET = Regex("^[A-Za-z0-9_-]{43}$")
        private val KEYS = setOf("v", "hubId", "host", "ip", "port", "pin", "ticket")
        private val HEX64 = Regex("^[0-9a-f]{64}$")
        private val KEYS2 = setOf("v", "hubId", "host", "ip", "port", "key", "pin", "ticket")

        fun hostFor(hubId: String) = "vhub-$hubId.local"

        fun parse(text: String): QrPayload {
            val o = try {
                JSONObject(text.trim())
            } catch (e: Exception) {
                throw HubError("bad_qr", "not JSON")
            }
            // Set equality rejects both missing and extra keys.
            if (o.keys().asSequence().toSet() != KEYS) throw HubError("bad_qr", "unexpected fields")
            // The boxed value is compared, so only a JSON number 1 passes and a string "1" fails.
            if (o.opt("v") != 1) throw HubError("bad_qr", "version")
            val hubId = o.optString("hubId")
            if (!HUB_ID.matches(hubId)) throw HubError("bad_qr", "hubId")
            if (o.optString("host") != hostFor(hubId)) throw HubError("bad_qr", "host")
            val ip = o.optString("ip")
            if (!IPV4.matches(ip)) throw HubError("bad_qr", "ip")
            val port = o.opt("port")
            // opt returns the parsed value, so a quoted port such as "8080" is not an Int and is
            // rejected.
            if (port !is Int || port !in 1..65535) throw HubError("bad_qr", "port")
            val pin = o.optString("pin")
            if (!PIN.matches(pin)) throw HubError("bad_qr", "pin")
            val ticket = o.optString("ticket")
            if (!TICKET.matches(ticket)) throw HubError("bad_qr", "ticket")
            return QrPayload(hubId, hostFor(hubId), ip, port, pin, ticket)
        }

        // v2 device QR. Strict: exact 8 keys, v==2, port in 1..65535, lowercase-hex
        // key + pin, validated ticket. A legacy v1 code is a distinct OLD_QR signal.
        fun parseV2(text: String): QrPayload {
            val o = try { JSONObject(text.trim()) } catch (e: Exception) { throw HubError("bad_qr", "not JSON") }
            // parse throws bad_qr for a malformed v1 first, so only a fully valid v1 reaches the
            // old_qr throw.
            if (o.opt("v") == 1) { parse(text); throw HubError("old_qr", "v1 code") }   // a valid v1 is OLD_QR
            if (o.keys().asSequence().toSet() != KEYS2 || o.opt("v") != 2) throw HubError("bad_qr", "fields")
            val hubId = o.optString("hubId"); if (!HUB_ID.matches(hubId) || o.optString("host") != hostFor(hubId)) throw HubError("bad_qr", "hubId/host")
            val ip = o.optString("ip"); if (!IPV4.matches(ip)) throw HubError("bad_qr", "ip")
            val port = o.opt("port"); if (port !is Int || port !in 1..65535) throw HubError("bad_qr", "port")
            val key = o.optString("key"); val pin = o.optString("pin")
            if (!HEX64.matches(key) || !HEX64.matches(pin)) throw HubError("bad_qr", "key/pin")
            val ticket = o.optString("ticket"); if (!TICKET.matches(ticket)) throw HubError("bad_qr", "ticket")
            return QrPayload(hubId, hostFor(hubId), ip, port, pin, ticket, key, version = 2)
        }
    }
}
