/*
 * Small encodings the protocol needs: the pinned key's bytes, hex, SHA-256, base64 (standard and
 * URL-safe without padding), canonical JSON for signatures, JWT claims and a WAV header for PCM.
 */
package com.seltevik.hublink

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** The 32 pinned bytes of a v1 `sha256/<base64>` or a v2 64-hex pin. */
fun pinBytes(pin: String): ByteArray {
    val b = when {
        pin.startsWith("sha256/") -> Base64.getDecoder().decode(pin.removePrefix("sha256/"))
        Regex("^[0-9a-fA-F]{64}$").matches(pin) -> ByteArray(32) { pin.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        else -> throw IllegalArgumentException("pin")
    }
    require(b.size == 32) { "pin" }
    return b
}

object Codec {
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    fun unb64url(s: String): ByteArray = Base64.getUrlDecoder().decode(s.trimEnd('='))
}

/** JSON with keys sorted at every level and no spaces, as UTF-8: the bytes that get signed. */
object Canonical {
    fun bytes(obj: Any?): ByteArray = StringBuilder().also { write(it, obj) }.toString().toByteArray(Charsets.UTF_8)

    private fun write(out: StringBuilder, v: Any?) {
        when (v) {
            null, JSONObject.NULL -> out.append("null")
            is JSONObject -> {
                out.append('{')
                v.keys().asSequence().sorted().forEachIndexed { i, k ->
                    if (i > 0) out.append(',')
                    out.append(JSONObject.quote(k)).append(':')
                    write(out, v.opt(k))
                }
                out.append('}')
            }
            is JSONArray -> {
                out.append('[')
                for (i in 0 until v.length()) { if (i > 0) out.append(','); write(out, v.opt(i)) }
                out.append(']')
            }
            is Map<*, *> -> write(out, JSONObject(v))
            is String -> out.append(JSONObject.quote(v))
            is Number -> out.append(JSONObject.numberToString(v))
            else -> out.append(v.toString())
        }
    }
}

object Jwt {
    /** The payload part of a JWT as JSON; the signature is not checked here. */
    fun claims(token: String): JSONObject =
        JSONObject(String(Codec.unb64url(token.split(".")[1]), Charsets.UTF_8))
}

object Wav {
    /** PCM16 mono 16 kHz bytes behind a 44-byte RIFF header. */
    fun wrap(pcm: ByteArray): ByteArray {
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(TalkMic.RATE).putInt(TalkMic.RATE * 2)
            .putShort(2).putShort(16)
        h.put("data".toByteArray()).putInt(pcm.size)
        return ByteArrayOutputStream(44 + pcm.size).apply { write(h.array()); write(pcm) }.toByteArray()
    }
}
