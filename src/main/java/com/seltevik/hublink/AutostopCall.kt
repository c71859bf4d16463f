/*
 * Used where a () -> Unit is wanted; each invocation sends one onRecord event with kind autostop.
 */
package com.seltevik.hublink

/** Tells JS that the recorder stopped on its own. */
internal class AutostopCall(private val module: HubLinkModule) : () -> Unit {
    override fun invoke() {
        module.sendEvent("onRecord", mapOf("kind" to "autostop"))
    }
}
