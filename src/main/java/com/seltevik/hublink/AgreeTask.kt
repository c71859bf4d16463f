/*
 * Records the user's agreement with the given share choice, passing false as the second flag, and
 * resolves the result as a string.
 */
package com.seltevik.hublink

import expo.modules.kotlin.Promise

internal class AgreeTask(
    private val module: HubLinkModule,
    private val promise: Promise,
    private val share: Boolean
) : Runnable {
    override fun run() = module.accountCall(promise) { module.acct().agree(share, false).toString() }
}
