/*
 * Stands in for the phone's browser during Google sign-in (a device part): it opens the authorize
 * URL and hands back where the service redirects it, without following the redirect, as the
 * browser would hand the return URL to the app.
 */
package com.seltevik.hublink.stubs

import okhttp3.OkHttpClient
import okhttp3.Request

class Browser {
  private val http = OkHttpClient.Builder().followRedirects(false).build()

  /** The Location the page at [url] redirects to. */
  fun open(url: String): String = http.newCall(Request.Builder().url(url).build()).execute().use {
    check(it.isRedirect) { "no redirect: ${it.code}" }
    it.header("Location")!!
  }
}
