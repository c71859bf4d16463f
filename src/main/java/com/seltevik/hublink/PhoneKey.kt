/*
 * Keeps this phone's signing identity. The first access loads the 32-byte seed from the SecretBox,
 * or creates and stores one, and derives the public key from it once. publicHex, deviceId and sign
 * all go through that synchronized load.
 */
package com.seltevik.hublink

import java.security.SecureRandom

/** This phone's Ed25519 identity. The seed is stored via [SecretBox]; the public key is derived in memory. */
class PhoneKey(private val box: SecretBox, private val random: SecureRandom = SecureRandom()) {

    /**
     * Both are null until load runs; reset clears them so the next access runs load again.
     */
    @Volatile private var seed: ByteArray? = null
    @Volatile private var pub: ByteArray? = null

    @Synchronized
    private fun load(): ByteArray {
        seed?.let { return it }
        // A stored value of any size other than 32 bytes is ignored and replaced by fresh random
        // bytes, which are written to the box before use.
        val s = (box.get()?.takeIf { it.size == 32 }) ?: ByteArray(32).also { random.nextBytes(it); box.put(it) }
        seed = s
        pub = Ed25519.publicKey(s)
        return s
    }

    /** Hex-encoded Ed25519 public key. */
    val publicHex: String get() { load(); return Codec.hex(pub!!) }

    /** Hex of sha256(public key), used as this device's id. */
    val deviceId: String get() { load(); return Codec.hex(Codec.sha256(pub!!)) }

    /** Ed25519-sign the canonical-JSON of [obj]; returns base64. */
    fun sign(obj: Any): String {
        val s = load()
        return Codec.b64(Ed25519.sign(s, Canonical.bytes(obj)))
    }

    /** Wipe the identity. */
    @Synchronized
    fun reset() { seed = null; pub = null; box.put(null) }
}
