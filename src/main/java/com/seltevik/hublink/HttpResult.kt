/*
 * One hub answer as the module hands it to JS: HTTP status, body text and the Retry-After header.
 */
package com.seltevik.hublink

data class HttpResult(val status: Int, val body: String, val retryAfter: String?)
