/*
 * Signs in with email and password, resolving through module.accountCall with the account's public
 * view rather than the raw result.
 */
package com.seltevik.hublink

import expo.modules.kotlin.Promise

internal class SignInTask(
    private val module: HubLinkModule,
    private val promise: Promise,
    private val email: String,
    private val password: String
) : Runnable {
    override fun run() = module.accountCall(promise) { module.acct().signIn(email, password).publicView() }
}
