/*
 * Sends one request with the current pairing's token to the current hub; the HTTP status comes
 * back in the resolved map for JS to judge, together with the body and retryAfter.
 */
package com.seltevik.hublink

import expo.modules.kotlin.Promise

/** One request off the JS thread; resolves the status-envelope shape. */
internal class RequestTask(
    private val module: HubLinkModule,
    private val method: String,
    private val path: String,
    private val body: String?,
    private val promise: Promise
) : Runnable {
    override fun run() {
        try {
            val (pairing, hub) = module.current()
            val r = hub.request(pairing.token, method, path, body)
            promise.resolve(
                mapOf("status" to r.status, "body" to r.body, "retryAfter" to r.retryAfter)
            )
        } catch (e: HubError) {
            // Hub errors are reported to the module before rejecting; any other exception only
            // rejects as ERR_NETWORK.
            module.reportFailure(e)
            promise.reject("ERR_${e.code.uppercase()}", e.message, e)
        } catch (e: Exception) {
            promise.reject("ERR_NETWORK", e.message, e)
        }
    }
}
