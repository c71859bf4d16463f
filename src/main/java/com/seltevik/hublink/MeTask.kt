/*
 * Fetches the account's me() result and resolves it as a string through module.accountCall.
 */
package com.seltevik.hublink

import expo.modules.kotlin.Promise

internal class MeTask(
    private val module: HubLinkModule,
    private val promise: Promise
) : Runnable {
    override fun run() = module.accountCall(promise) { module.acct().me().toString() }
}
