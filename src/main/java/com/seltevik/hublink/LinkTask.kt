/*
 * Links through the cloud account: a Linker, built from the account, the phone key and a Wi-Fi
 * socket factory read only when the Linker asks, turns the QR text and label into a Pairing and
 * reports each step to JS as an onLink event. The old event stream and hub connection are dropped
 * before routes start on the new pairing.
 */
package com.seltevik.hublink

import expo.modules.kotlin.Promise

/** Cloud linking runs off the JS thread. On success it saves the pairing,
 *  starts the routes and resolves with the module metadata. */
internal class LinkTask(
    private val module: HubLinkModule,
    private val qrText: String,
    private val label: String,
    private val promise: Promise
) : Runnable {
    override fun run() {
        try {
            val saved = Linker(module.acct(), module.phoneKey, { module.wifi?.socketFactory })
                .link(qrText, label) { module.sendEvent("onLink", mapOf("step" to it)) }
            module.store.save(saved)
            module.closeEvents()
            // The hub is closed and cleared while holding the module's lock.
            synchronized(module) {
                module.hub?.close()
                module.hub = null
            }
            module.pairing = saved
            module.startRoutes()
            promise.resolve(module.meta())
        } catch (e: HubError) {
            promise.reject("ERR_${e.code.uppercase()}", e.status.toString(), e)
        } catch (e: AccountError) {
            // Account failures get their own prefix, so they stay apart from hub error codes.
            promise.reject("ERR_ACCOUNT_${e.kind.uppercase()}", e.status.toString(), e)
        } catch (e: Exception) {
            promise.reject("ERR_NETWORK", e.message, e)
        }
    }
}
