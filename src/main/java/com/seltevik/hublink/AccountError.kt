/*
 * An account-service failure: kind names it for JS, status is the HTTP status or 0. It is an
 * IOException so that it passes through OkHttp from RelayDialer.ticket to HubClient.mapIo.
 */
package com.seltevik.hublink

import java.io.IOException

class AccountError(val kind: String, val status: Int, message: String, val detail: String? = null) : IOException(message)
