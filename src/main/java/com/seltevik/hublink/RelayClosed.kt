/*
 * Wraps a relay close code and reason as an IOException; kind maps 4009, 1008 and 4029 to labels
 * and any other code to transient.
 */
package com.seltevik.hublink

import java.io.IOException

// A relay WebSocket close carrying its close code, classified by kind.
class RelayClosed(val code: Int, val reason: String) : IOException("relay closed $code") {
    val kind: String get() = when (code) {
        4009 -> "busy"
        1008 -> "policy"
        4029 -> if (reason.contains("allowance", true) || reason.contains("quota", true)) "quota" else "throttled"
        else -> "transient"
    }
}
