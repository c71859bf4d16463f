/*
 * Carries a short error code, message and HTTP status, zero when none.
 */
package com.seltevik.hublink

class HubError(val code: String, message: String, val status: Int = 0) : Exception(message)
