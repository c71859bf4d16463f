package com.seltevik.hublink

/**
 * Durable storage for a small secret.
 */
interface SecretBox {

    /** The stored secret, or null if none is stored. */
    fun get(): ByteArray?

    /** Replaces the stored secret; null clears it. */
    fun put(value: ByteArray?)

}
