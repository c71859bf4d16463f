/*
 * Hands the return URL to the account's finishGoogle and resolves, through module.accountCall,
 * with the signed-in account's public view.
 */
package com.seltevik.hublink

import expo.modules.kotlin.Promise

/** Completes Google sign-in from the return URL. */
internal class GoogleFinishTask(
    private val module: HubLinkModule,
    private val promise: Promise,
    private val url: String
) : Runnable {
    override fun run() = module.accountCall(promise) { module.acct().finishGoogle(url).publicView() }
}
