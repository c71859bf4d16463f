/*
 * Ed25519 keys and signatures from a 32-byte seed, on BouncyCastle's lightweight API.
 */
package com.seltevik.hublink

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object Ed25519 {
    fun publicKey(seed: ByteArray): ByteArray = Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().encoded

    fun sign(seed: ByteArray, msg: ByteArray): ByteArray = Ed25519Signer().run {
        init(true, Ed25519PrivateKeyParameters(seed, 0))
        update(msg, 0, msg.size)
        generateSignature()
    }
}
