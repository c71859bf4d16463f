/*
 * Holds a session's tokens, expiry and identity, and round-trips them through a JSON string whose
 * short keys toJson and fromJson must keep in step.
 */
package com.seltevik.hublink

import org.json.JSONObject

data class Session(
    val idToken: String, val accessToken: String, val refreshToken: String,
    val expiresAt: Long,
    val method: String,
    val sub: String, val email: String,
) {
    fun toJson(): String = JSONObject()
            .put("id", idToken).put("access", accessToken).put("refresh", refreshToken).put("exp", expiresAt)
            .put("method", method).put("sub", sub).put("email", email).toString()

    /** The public view never carries the tokens. */
    fun publicView(): Map<String, Any> =
        mapOf("email" to email, "method" to method, "signedIn" to true)

    companion object {
        // Every key is required: a missing one makes getString or getLong throw.
        fun fromJson(s: String): Session = JSONObject(s).let {
            Session(it.getString("id"),it.getString("access"), it.getString("refresh"), it.getLong("exp"),
                it.getString("method"), it.getString("sub"), it.getString("email"))
        }
    }

}
