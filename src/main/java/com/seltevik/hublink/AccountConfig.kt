/*
 * The account service's addresses and client id as the app configures them. apiBase always ends
 * with a slash, since AccountClient appends paths to it.
 */
package com.seltevik.hublink

import org.json.JSONObject

data class AccountConfig(
    val apiBase: String,
    val cognitoEndpoint: String,
    val oauthDomain: String,
    val issuer: String,
    val androidClient: String,
    val redirectUri: String,
    val relayUrl: String,
    val termsVersion: String,
) {
    /** True when every address and the client id are given. */
    val configured: Boolean
        get() = listOf(apiBase, cognitoEndpoint, oauthDomain, issuer, androidClient, redirectUri, relayUrl)
            .all { it.isNotBlank() && it != "/" }

    companion object {
        fun fromJson(o: JSONObject): AccountConfig {
            val api = o.optString("apiBase")
            return AccountConfig(
                apiBase = if (api.endsWith("/")) api else "$api/",
                cognitoEndpoint = o.optString("cognitoEndpoint"),
                oauthDomain = o.optString("oauthDomain"),
                issuer = o.optString("issuer"),
                androidClient = o.optString("androidClient"),
                redirectUri = o.optString("redirectUri"),
                relayUrl = o.optString("relayUrl"),
                termsVersion = o.optString("termsVersion"),
            )
        }
    }
}
