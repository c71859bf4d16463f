/*
 * Stand-in for the phone's AndroidKeyStore (a device part that Robolectric lacks): a JCA provider
 * named "AndroidKeyStore" with a KeyStore that holds secret keys by alias and an AES KeyGenerator
 * that takes a KeyGenParameterSpec and files the new key under the spec's alias. Keys stay in this
 * process's memory.
 */
package com.seltevik.hublink.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
  internal val keys = ConcurrentHashMap<String, SecretKey>()

  /** Registers the provider (again), so KeyStore.getInstance("AndroidKeyStore") finds it. */
  fun install() {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "phone keystore stand-in") {
      init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
      }
    })
  }

  class Store : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
      keys[alias] = key as SecretKey
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
      throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
  }

  class AesGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
    /**
     * Only the spec's alias is kept. Its key size, purposes, block modes and padding are ignored,
     * while AndroidKeyStore builds the key to that spec and refuses other uses.
     */
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      alias = (params as KeyGenParameterSpec).keystoreAlias
    }
    override fun engineGenerateKey(): SecretKey {
      val a = alias ?: throw IllegalStateException("not initialised")
      // The key is an exportable SecretKeySpec whose encoded form gives the raw bytes, unlike
      // AndroidKeyStore keys, which never expose their material.
      val raw = KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey().encoded
      return SecretKeySpec(raw, "AES").also { keys[a] = it }
    }
  }
}
