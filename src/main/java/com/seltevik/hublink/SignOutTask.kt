/*
 * Drops the hub link before signing out; a failing sign-out is swallowed and the promise still
 * resolves with null.
 */
package com.seltevik.hublink

import expo.modules.kotlin.Promise

internal class SignOutTask(
    private val module: HubLinkModule,
    private val promise: Promise
) : Runnable {
    override fun run() {
        module.dropLink()
        try { module.account?.signOut() } catch (_: Exception) { /* best effort */ }
        promise.resolve(null)
    }
}
