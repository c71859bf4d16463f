/*
 * Keeps the one saved pairing as JSON in a KeystoreBox, so its token and pin never sit in plain
 * preferences.
 */
package com.seltevik.hublink

import android.content.Context

class CredentialStore(context: Context) {
    private val box = KeystoreBox(context, "vhub_pairing_v1", "vhub_pairing")

    fun load(): Pairing? = box.get()?.let { Pairing.fromJson(String(it, Charsets.UTF_8)) }

    fun save(p: Pairing) = box.put(p.toJson().toByteArray(Charsets.UTF_8))

    fun clear() = box.put(null)
}
