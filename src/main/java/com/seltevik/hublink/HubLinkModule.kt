/*
 * Connects a JavaScript app to a hub, either directly over the phone's Wi-Fi or, once a pairing is
 * linked to an account, through a route manager that chooses between LAN and relay transports.
 * Pairing metadata is kept in CredentialStore and in `pairing`, and current() turns it into a
 * HubClient for requests, the event stream, dictation and spoken-chat uploads. A Wi-Fi network
 * callback drops the cached client and notifies the route manager, and a route change closes the
 * event stream and cancels any recording. Voice notes, readback, gallery QR picks and spoken-chat
 * playback each keep their own player or pending promise. Generation counters let late callbacks
 * see that they are stale.
 */
package com.seltevik.hublink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import okhttp3.sse.EventSource

import org.json.JSONObject

class HubLinkModule : Module() {
  /**
   * Runs all blocking work off the JS thread: discovery, network calls, image decoding and player
   * preparation. OnDestroy shuts it down, and any later execute call is rejected by the executor.
   */
  private val io: ExecutorService = Executors.newCachedThreadPool()

  /**
   * Loaded once in OnCreate, replaced by pair, setAddress and onAddress, and cleared by
   * forget. It is volatile so pool threads see the latest value.
   */
  @Volatile internal var pairing: Pairing? = null
  /**
   * The LAN client cached by current() when there is no route manager. It is closed and nulled
   * when the Wi-Fi network changes, after a new pairing and in dropLink.
   */
  @Volatile internal var hub: HubClient? = null
  /**
   * The last Wi-Fi network reported available. Null means there is no LAN path, and its
   * socketFactory binds hub sockets to this network.
   */
  @Volatile internal var wifi: Network? = null

  /**
   * Lazy, so activeContext is first read when the store or prefs are used rather than when the
   * module is constructed.
   */
  internal val store by lazy { CredentialStore(activeContext) }
  private val prefs by lazy { activeContext.getSharedPreferences("vhub_prefs", Context.MODE_PRIVATE) }

  // Remote link: account client, route manager and the phone's key.
  @Volatile internal var account: AccountClient? = null
  /**
   * Exists only after startRoutes succeeds. While it is set, current() takes clients from it
   * instead of building a LAN client.
   */
  @Volatile private var mgr: ConnectionManager? = null
  /**
   * Kept so OnDestroy can unregister the same callback that watchWifi registered.
   */
  private var netCallback: ConnectivityManager.NetworkCallback? = null
  /**
   * Used only by the relay dialer built in startRoutes.
   */
  internal val phoneKey by lazy { PhoneKey(KeystoreBox(activeContext, "vhub_phone_key_v1", "vhub_phonekey")) }

  // Spoken chat.
  internal val vad = Vad()
  /**
   * Created on the first talkStart and reused afterwards, so its event and error callbacks are the
   * ones bound at that first start.
   */
  @Volatile private var talkMic: TalkMic? = null
  /**
   * The single spoken-chat segment now playing. It is swapped only through talkPlay, talkHush and
   * finishPlay.
   */
  @Volatile internal var talkPlayer: MediaPlayer? = null
  /**
   * The promise of the segment now playing. Exactly one of talkHush or finishPlay resolves it and
   * then clears it.
   */
  @Volatile internal var talkPlayDone: Promise? = null
  // A generation number lets the end-of-playback callback tell its own
  // segment from one that was already cut.
  @Volatile internal var talkGen = 0

  /**
   * Throws IllegalStateException whenever the React context is gone, so any member reached through
   * it fails the same way.
   */
  internal val activeContext: Context
    get() = appContext.reactContext ?: error("no context")

  override fun definition() = ModuleDefinition {
    Name("HubLink")
    // onSse: event stream lifecycle and frames.
    // onNetwork: Wi-Fi availability changed.
    // onRecord: voice-note recorder lifecycle.
    // onRoute: route manager state.
    // onTalk: spoken-chat session events.
    Events("onSse", "onNetwork", "onRecord", "onRoute", "onLink", "onTalk")

    // A failed load is treated as unpaired, so startup continues. Wi-Fi watching starts
    // unconditionally.
    OnCreate {
      pairing = try { store.load() } catch (_: Exception) { null }
      watchWifi()
    }

    // Teardown runs in order: event stream, captures, both players, routing, network callback,
    // cached client, and last the pool, whose running tasks are interrupted.
    OnDestroy {
      closeEvents()
      recorder?.cancel()
      talkMic?.stop()
      talkHush()
      stopPlayer()
      mgr?.stop()
      netCallback?.let { cm().unregisterNetworkCallback(it) }
      hub?.close()
      io.shutdownNow()
    }

    // In the background the session mic is muted, recording and playback stop,
    // and an open event stream is closed.
    OnActivityEntersBackground {
      // The "muted" event is sent only when the mic was actually capturing.
      talkMic?.let { if (it.isOn) { talkMic?.stop(); sendEvent("onTalk", mapOf("kind" to "muted", "why" to "background")) } }
      recorder?.cancel()
      stopPlayer()
      // The "closed"/"background" event is emitted only when a stream was open.
      if (events != null) {
        closeEvents()
        emitSse("closed", 0, "background")
      }
    }

    // Metadata only: no transport handles, no PIN, no token.
    Function("getPairing") { meta() }
    // Reports only whether a Wi-Fi network is tracked, not whether the hub is reachable.
    Function("networkStatus") { mapOf("wifi" to (wifi != null)) }
    Function("deviceModel") { Build.MODEL ?: "Android" }

    // Plain string storage in SharedPreferences; nothing secret goes here.
    Function("prefsGet") { key: String -> prefs.getString(key, null) }
    // A null value removes the key. apply() writes to disk asynchronously.
    Function("prefsSet") { key: String, value: String? ->
      val ed = prefs.edit()
      if (value == null) ed.remove(key) else ed.putString(key, value)
      ed.apply()
    }

    // Each discovered hub becomes a plain map for JS. Any exception rejects with ERR_DISCOVERY.
    AsyncFunction("discover") { timeoutMs: Int, promise: Promise ->
      io.execute(FindHubsTask(promise, this@HubLinkModule, timeoutMs))
    }

    // Pairs with the hub named by a v1 QR code over the phone's Wi-Fi.
    AsyncFunction("pair") { qrText: String, label: String, promise: Promise ->
      io.execute(PairTask(qrText, this@HubLinkModule, label, promise))
    }

    // ---- Remote link ----
    // A changed, configured account replaces the client and restarts routing.
    Function("configureAccount") { configJson: String ->
      val config = AccountConfig.fromJson(JSONObject(configJson))
      // An unconfigured config leaves the current client alone. A config that equals the current
      // one does not restart routing either.
      if (config.configured && account?.config != config) {
        account = AccountClient(config, KeystoreBox(activeContext, "vhub_account_v1", "vhub_account"))
        startRoutes()
      }
      // Returns the configured flag even when nothing was replaced.
      config.configured
    }
    // Public view of the session, or null.
    Function("accountSession") { account?.current?.publicView() }

    // All account calls run on the pool through accountCall. With no client, acct() throws, which
    // rejects ERR_ACCOUNT_UNAUTHORIZED with message "0".
    AsyncFunction("signIn") { email: String, password: String, promise: Promise ->
      io.execute(SignInTask(this@HubLinkModule, promise, email, password))
    }
    AsyncFunction("signUp") { email: String, share: Boolean, improveAI: Boolean, promise: Promise ->
      io.execute { accountCall(promise) { acct().signup(email, share, improveAI).toString() } }
    }
    AsyncFunction("confirmSignUp") { email: String, code: String, password: String, promise: Promise ->
      io.execute { accountCall(promise) { acct().confirmSignup(email, code, password).publicView() } }
    }
    AsyncFunction("signOut") { promise: Promise ->
      io.execute(SignOutTask(this@HubLinkModule, promise))
    }

    // Runs synchronously. Without an account client, acct() throws straight back to JS.
    Function("startGoogle") { acct().beginGoogle() }
    Function("cancelGoogle") { account?.cancelGoogle() }
    AsyncFunction("finishGoogle") { returnUrl: String, promise: Promise ->
      io.execute(GoogleFinishTask(this@HubLinkModule, promise, returnUrl))
    }

    AsyncFunction("me") { promise: Promise ->
      io.execute(MeTask(this@HubLinkModule, promise))
    }
    AsyncFunction("agree") { share: Boolean, promise: Promise ->
      io.execute(AgreeTask(this@HubLinkModule, promise, share))
    }

    // Links this phone to the hub through the account.
    AsyncFunction("linkHub") { qrText: String, label: String, promise: Promise ->
      io.execute(LinkTask(this@HubLinkModule, qrText, label, promise))
    }

    // Current route state; transitions also arrive as onRoute events.
    Function("route") { mgr?.let { routeView(it) } }
    // Asks the route manager to retry now.
    Function("retryRoute") { mgr?.retryNow() }

    // Forwards one request to the hub. JS never learns which transport served it.
    AsyncFunction("request") { method: String, path: String, body: String?, promise: Promise ->
      io.execute(RequestTask(this@HubLinkModule, method, path, body, promise))
    }

    // ---- Event stream ----
    // Native owns the stream so the token stays here. Each subscription gets a
    // generation; callbacks from a superseded stream are ignored.
    Function("subscribe") {
      // closeEvents bumps sseGen, so myGen becomes the new, current generation.
      closeEvents()
      val myGen = ++sseGen
      try {
        val (p, c) = current()
        // lastGen is read right after current() set it, so a failure of this stream is charged to
        // the route that served it.
        events = c.subscribe(p.token, SseListener(myGen, this@HubLinkModule, lastGen))
      } catch (e: HubError) {
        // Synchronous setup failures arrive as an onSse error whose reason is the HubError code.
        // Other exceptions are not caught here.
        emitSse("error", 0, e.code)
      }
    }

    Function("unsubscribe") { closeEvents() }

    // Only a dotted IPv4 address is accepted, so JS cannot hand in an
    // arbitrary destination.
    AsyncFunction("setAddress") { address: String, promise: Promise ->
      val p = pairing
      // Checks run in order: not paired first, then address format.
      if (p == null) promise.reject("ERR_NOT_PAIRED", "not paired", null)
      else if (!Regex("""^\d{1,3}(\.\d{1,3}){3}$""").matches(address)) {
        promise.reject("ERR_BAD_ADDRESS", "address", null)
      } else {
        // The cached client's ip is updated in place, so current() still finds ip and hubId equal
        // and keeps reusing it.
        val updated = p.copy(ip = address)
        store.save(updated)
        pairing = updated
        hub?.ip = address
        promise.resolve(meta())
      }
    }

    // Local cleanup only: stored pairing, in-memory transports and routing.
    AsyncFunction("forget") { promise: Promise ->
      dropLink()
      // Resolves only after dropLink has cleared both memory and the store.
      promise.resolve(null)
    }

    // ---- Voice note ----
    // The session mic is stopped first so only one capture runs at a time.
    AsyncFunction("startRecording") { promise: Promise ->
      try {
        // Stops readback and the session mic first, so only one capture and no playback run.
        stopPlayer()
        talkMic?.stop()
        // Built once and reused. Its callback reports that the recorder hit its limit.
        val r = recorder ?: Recorder(AutostopCall(this@HubLinkModule)).also { recorder = it }
        r.start()
        promise.resolve(null)
      } catch (e: HubError) {
        promise.reject("ERR_MIC", e.message, e)
      } catch (e: Exception) {
        promise.reject("ERR_MIC", e.message, e)
      }
    }

    AsyncFunction("cancelRecording") { promise: Promise ->
      recorder?.cancel()
      promise.resolve(null)
    }

    // Stops the recorder and posts the captured audio as WAV.
    AsyncFunction("stopAndTranscribe") { promise: Promise ->
      val pcm = recorder?.stop()
      // No recorder, or a null stop result, resolves an empty status-0 response instead of
      // rejecting.
      if (pcm == null) {
        promise.resolve(mapOf("status" to 0, "body" to "", "retryAfter" to null))
      } else {
        io.execute {
          try {
            val (p, c) = current()
            // The raw PCM bytes are wrapped as WAV and posted to /dictate with the pairing token.
            val r = c.postWav(p.token, "/dictate", Wav.wrap(pcm))
            promise.resolve(mapOf("status" to r.status, "body" to r.body, "retryAfter" to r.retryAfter))
          } catch (e: HubError) {
            reportFailure(e)
            promise.reject("ERR_HUB_${e.code.uppercase()}", e.message, e)
          } catch (e: Exception) {
            promise.reject("ERR_TRANSCRIBE", "transcription failed", e)
          }
        }
      }
    }

    // Posts the captured audio to /speech; nothing recorded resolves as stopAndTranscribe does.
    AsyncFunction("stopAndSpeak") { promise: Promise ->
      val pcm = recorder?.stop()
      if (pcm == null) promise.resolve(mapOf("status" to 0, "body" to "", "retryAfter" to null))
      else io.execute(PostSpeechTask(this@HubLinkModule, pcm, promise))
    }

    // Plays a local audio file.
    AsyncFunction("playReadback") { path: String, promise: Promise ->
      io.execute {
        try {
          // A missing path or a directory rejects ERR_BAD_PATH and ends the task.
          val f = File(path).takeIf { it.isFile } ?: return@execute promise.reject("ERR_BAD_PATH", "path", null)
          stopPlayer()
          // The completion listener releases the player through stopPlayer, so a finished readback
          // leaves `player` null.
          player = MediaPlayer().apply {
            setDataSource(f.absolutePath)
            setOnCompletionListener { stopPlayer() }
            try { prepare() } catch (e: Exception) { release(); throw e }
            start()
          }
          promise.resolve(null)
        } catch (e: Exception) {
          promise.reject("ERR_PLAYBACK", "playback failed", e)
        }
      }
    }

    Function("stopPlayback") { stopPlayer() }
    // Plays the hub's readback of one update; resolves false when it can't be fetched.
    AsyncFunction("playUpdateReadback") { updateId: String, promise: Promise ->
      io.execute(ReadbackPlayTask(updateId, this@HubLinkModule, promise))
    }

    // Picks an image from the gallery; the result is decoded as a QR code.
    AsyncFunction("scanPicture") { promise: Promise ->
      val a = appContext.currentActivity
      // Only one pick can be pending, and a missing activity is reported the same way as busy.
      if (a == null || pickPromise != null) {
        promise.reject("ERR_BUSY", "picker busy", null)
      } else {
        pickPromise = promise
        try {
          val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
          // The result arrives in OnActivityResult, matched by PICK_IMAGE.
          a.startActivityForResult(intent, PICK_IMAGE)
        } catch (e: Exception) {
          pickPromise = null
          promise.reject("ERR_PICKER", e.message, e)
        }
      }
    }

    OnActivityResult { _, payload ->
      if (payload.requestCode != PICK_IMAGE) return@OnActivityResult
      // A result with no pending promise is ignored.
      val p = pickPromise ?: return@OnActivityResult
      // Cleared before decoding so a new pick can start while this one decodes.
      pickPromise = null
      val uri = payload.data?.data
      // A non-OK result or a missing URI resolves "cancelled". Decoding runs on the pool.
      if (payload.resultCode == Activity.RESULT_OK && uri != null) {
        io.execute(DecodePictureTask(this@HubLinkModule, uri, p))
      } else p.resolve(mapOf("status" to "cancelled"))
    }

    // ---- Spoken chat ----
    // Starts the always-on session mic; the VAD's events go to JS as onTalk.
    AsyncFunction("talkStart") { cfgJson: String?, promise: Promise ->
      try {
        // A null or blank config gives bargeThr its default of 0.06.
        val j = if (cfgJson.isNullOrBlank()) JSONObject() else JSONObject(cfgJson)
        vad.cfg = VadConfig(bargeThr = j.optDouble("bargeThr", 0.06))
        // Cancels any voice note and clears busy before the session mic starts.
        recorder?.cancel()
        vad.busy = false
        val m = talkMic ?: TalkMic(vad, TalkEventHandler(this@HubLinkModule), LevelCallback(this@HubLinkModule))
          .also { talkMic = it }
        m.start()
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("ERR_MIC", e.message, e)
      }
    }

    // Mute: capture off, the session stays.
    Function("talkMute") { talkMic?.stop() }
    // Stops capture, cuts the playing segment and clears busy. The TalkMic object is kept for the
    // next talkStart.
    Function("talkStop") {
      talkMic?.stop()
      talkHush()
      vad.busy = false
    }
    // JS reports whether a reply is in progress; the VAD takes it into account.
    Function("talkBusy") { on: Boolean -> vad.busy = on }

    // Stops the current segment at once; its pending promise resolves "cut".
    Function("talkHush") { talkHush() }

    // Plays one segment; resolves when playback ends or is cut.
    AsyncFunction("talkPlay") { path: String?, vol: String?, promise: Promise ->
      io.execute {
        try {
          // A null path or a path that is not a file rejects ERR_BAD_PATH.
          val f = path?.let { File(it) }?.takeIf { it.isFile }
            ?: return@execute promise.reject("ERR_BAD_PATH", "path", null)
          // Resolves any earlier segment with "cut" and bumps talkGen before the new one takes a
          // number.
          talkHush() // one segment at a time
          // "info" plays at 0.25, "punky" at 0.15, and anything else at full volume.
          val v = when (vol) {
            "info" -> 0.25f
            "punky" -> 0.15f
            else -> 1.0f
          }
          // Captured by both listeners, so a callback from a segment that was already cut finds
          // talkGen moved on and does nothing. The module lock holds a barge-in hush back until
          // this segment is installed, so the hush cuts it rather than leaving it stale.
          synchronized(this@HubLinkModule) {
            val my = ++talkGen
            talkPlayer = MediaPlayer().apply {
              setDataSource(f.absolutePath)
              setOnCompletionListener { finishPlay(my, "ended") }
              // Returning true marks the error as handled, so MediaPlayer does not also call the
              // completion listener.
              setOnErrorListener { _, _, _ -> finishPlay(my, "ended"); true } // a missed end = stuck talking
              try { prepare() } catch (e: Exception) { release(); throw e }
              setVolume(v, v)
            }
            // The speaking flag and the promise are set before start(), so a completion always
            // finds its promise to resolve.
            vad.speaking = true
            talkPlayDone = promise
            talkPlayer?.start()
          }
        } catch (e: Exception) {
          promise.reject("ERR_PLAYBACK", "playback failed", e)
        }
      }
    }

    // Plays the hub's reply clip, else the update's readback; resolves how playback ended.
    AsyncFunction("talkReply") { clip: String?, updateId: String?, promise: Promise ->
      io.execute(PlayReplyTask(this@HubLinkModule, clip, updateId, promise))
    }
  }

  // ---- Internals ----

  internal fun meta(): Map<String, Any?>? = pairing?.let {
    // Takes the first six PIN bytes as hex and groups them by four; for example bytes 1A 2B 3C 4D
    // 5E 6F give "1A2B · 3C4D · 5E6F". Fewer bytes give a shorter string.
    val key = pinBytes(it.pin)
    val short = key.take(6).joinToString("") { b -> "%02X".format(b) }.chunked(4).joinToString(" · ")
    mapOf(
      "hubId" to it.hubId,
      "host" to it.host,
      "address" to it.ip,
      "port" to it.port,
      "phoneId" to it.phoneId,
      "label" to it.label,
      "pairedAt" to it.pairedAt.toDouble(),
      // Short fingerprint of the PIN for side-by-side comparison.
      "keyShort" to short,
      // Whether this pairing is linked to an account.
      "linked" to it.account.isNotEmpty(),
    )
  }

  // Decodes a QR code from a picked image. Large images are sampled down by
  // powers of two until the long side is at most 2048 pixels.
  internal fun decodePicture(uri: Uri): String? {
    val resolver = activeContext.contentResolver
    // The first pass reads only the dimensions. It consumes the stream, so the full decode opens
    // the URI again.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // Unreadable or empty images give null rather than an error.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    val longSide = maxOf(bounds.outWidth, bounds.outHeight)
    // For a 5000×3000 image: 5000/1 and 5000/2 exceed 2048, 5000/4 = 1250 does not, so sample is
    // 4.
    while (longSide / sample > 2048) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    val bmp: Bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
    return try {
      // Row-major ARGB pixels with a stride equal to the bitmap width.
      val pixels = IntArray(bmp.width * bmp.height)
      bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
      QrImage.decode(bmp.width, bmp.height, pixels)
    } finally {
      // Recycled even when decoding throws.
      bmp.recycle()
    }
  }

  // ---- Session mic events into JS ----
  internal fun onTalkEvent(e: Vad.Event) {
    when (e) {
      is Vad.Event.Start -> {
        // A barge-in cuts the playing segment before "hearing" is announced.
        if (e.barge) talkHush()
        sendEvent("onTalk", mapOf("kind" to "hearing", "barge" to e.barge))
      }
      is Vad.Event.Dropped -> sendEvent("onTalk", mapOf("kind" to "dropped"))
      is Vad.Event.Utterance -> {
        // Set before the upload so the VAD treats the session as busy. It is cleared only by
        // talkBusy(false), talkStop or talkStart.
        vad.busy = true
        sendEvent("onTalk", mapOf("kind" to "thinking"))
        io.execute {
          try {
            val (p, c) = current()
            // Two little-endian bytes per 16-bit sample; for example 16000 samples become a
            // 32000-byte body, wrapped as WAV and posted to /speech.
            val body = ByteArray(e.pcm.size * 2)
            ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(e.pcm)
            val r = c.postWav(p.token, "/speech", Wav.wrap(body))
            sendEvent("onTalk", mapOf("kind" to "heard", "status" to r.status, "body" to r.body))
          } catch (e: HubError) {
            reportFailure(e)
            sendEvent("onTalk", mapOf("kind" to "heard", "status" to 0, "body" to "", "error" to e.code))
          } catch (_: Exception) {
            sendEvent("onTalk", mapOf("kind" to "heard", "status" to 0, "body" to "", "error" to "network"))
          }
        }
      }
    }
  }

  /**
   * Shares the module lock with finishPlay and current(). The generation is bumped first, so a
   * completion already queued for the old player sees a mismatch.
   */
  @Synchronized
  internal fun talkHush() {
    talkGen++
    vad.speaking = false
    // stop() can throw in some player states. That is ignored, and release() always runs.
    talkPlayer?.let { try { it.stop() } catch (_: Exception) {} ; it.release() }
    talkPlayer = null
    talkPlayDone?.resolve("cut")
    talkPlayDone = null
  }

  @Synchronized
  internal fun finishPlay(g: Int, how: String) {
    // A matching generation means this player is still current, so it is released and its promise
    // resolved with `how`.
    if (g != talkGen) return // a cut already resolved this segment
    vad.speaking = false
    talkPlayer?.release()
    talkPlayer = null
    talkPlayDone?.resolve(how)
    talkPlayDone = null
  }

  /**
   * The missing-client error uses kind "unauthorized" and status 0.
   */
  internal fun acct(): AccountClient = account ?: throw AccountError("unauthorized", 0, "account not configured")

  // Account errors reject with their kind in the code and the HTTP status as
  // the message.
  internal fun accountCall(promise: Promise, f: () -> Any?) {
    try {
      promise.resolve(f())
    } catch (e: AccountError) {
      // For example, acct() failing becomes ERR_ACCOUNT_UNAUTHORIZED with message "0". Non-account
      // exceptions reject ERR_ACCOUNT_NETWORK.
      promise.reject("ERR_ACCOUNT_${e.kind.uppercase()}", "${e.status}", e)
    } catch (e: Exception) {
      promise.reject("ERR_ACCOUNT_NETWORK", e.message, e)
    }
  }

  // Local cleanup used by forget(). Idempotent.
  internal fun dropLink() {
    // Order: close the stream, stop routing, close the cached client under the same lock current()
    // uses, then clear memory and storage. The account client is kept.
    closeEvents()
    mgr?.stop()
    mgr = null
    synchronized(this) { hub?.close(); hub = null }
    pairing = null
    store.clear()
  }

  // Reports a failure for the generation that produced it, so a late failure
  // on an old generation does not charge the new one.
  internal fun reportFailure(e: HubError, g: Int = lastGen) {
    // Ignored when no route manager exists.
    mgr?.failed(g, e)
  }

  private fun routeView(m: ConnectionManager): Map<String, Any?> =
    mapOf(
      "route" to m.route,
      "note" to m.note,
      "signedIn" to (account?.current != null),
      "quotaUntil" to m.quotaUntil.toDouble(),
    )

  internal fun startRoutes() {
    // Routing needs an account client, a pairing and a non-empty pairing account. Otherwise no
    // manager is started and current() keeps using the LAN path.
    val a = account ?: return
    val p0 = pairing ?: return
    if (p0.account.isEmpty()) return // not linked
    // The old manager is stopped before it is replaced, so two never run at once.
    mgr?.stop()
    // Local to this manager and starting empty, so its first reported route does not close the
    // stream or cancel the recording.
    var lastRoute = ""
    mgr = ConnectionManager(
      pairing = { pairing },
      lanClient = { p, ip -> wifi?.let { net -> HubClient(p.hubId, ip, p.port, p.pin, socketFactory = net.socketFactory) } },
      // A fresh discovery at action time; null or failure means no LAN candidate.
      discover = { p, timeoutMs ->
        try {
          // The address of the first discovered hub whose id matches the pairing.
          Discovery(activeContext).find(timeoutMs).firstOrNull { it.hubId == p.hubId }?.address
        } catch (_: Exception) {
          null
        }
      },
      relayClient = { p ->
        // Relay path through the account; needs a signed-in session.
        if (a.current == null) throw HubError("account_unauthorized", "signed out")
        val d = RelayDialer(a.config.relayUrl, a, phoneKey, p.account)
        HubClient(p.hubId, p.ip, p.port, p.pin, socketFactory = d, relay = true, onClose = d::shutdown)
      },
      hasWifi = { wifi != null },
      hasNetwork = { cm().activeNetwork != null || wifi != null },
      emit = { st ->
        val r = st["route"] as String
        if (r != lastRoute) {
          if (lastRoute.isNotEmpty()) {
            // A stream bound to the old route is closed so the next subscribe
            // binds the new one.
            closeEvents()
            emitSse("closed", 0, "route")
            // A recording made over the old route is cancelled.
            recorder?.let { rec ->
              rec.cancel()
              sendEvent("onRecord", mapOf("kind" to "route"))
            }
          }
          lastRoute = r
        }
        sendEvent("onRoute", st + mapOf("signedIn" to (a.current != null)))
      },
      // A newly discovered LAN address is saved with the pairing.
      onAddress = { ip ->
        pairing?.let { p: Pairing ->
          val updated = p.copy(ip = ip)
          // Store first, then memory, as in setAddress.
          store.save(updated)
          pairing = updated
        }
      },
    ).also { it.start() }
  }

  // The client for the next call. With a route manager, the generation that
  // served it is kept in lastGen; otherwise a LAN client over Wi-Fi is reused
  // while hub and address match.
  @Synchronized
  internal fun current(): Pair<Pairing, HubClient> {
    // Synchronized on the module, the same lock used by talkHush, finishPlay, dropLink and the
    // Wi-Fi callbacks.
    val p = pairing ?: throw HubError("not_paired", "not paired")
    mgr?.let { m ->
      val (c, g) = m.current()
      // Records which route generation produced this client, for reportFailure.
      lastGen = g
      return p to c
    }
    val net = wifi ?: throw HubError("not_home", "no Wi-Fi")
    // Reused only while its ip and hubId match the pairing. Otherwise the old client is closed and
    // replaced.
    val cached = hub?.takeIf { it.ip == p.ip && it.hubId == p.hubId }
      ?: HubClient(p.hubId, p.ip, p.port, p.pin, socketFactory = net.socketFactory).also {
        hub?.close()
        hub = it
      }
    return p to cached
  }

  internal fun emitSse(kind: String, status: Int, reason: String?) {
    // Every lifecycle event has the same shape: kind, HTTP status or 0, and reason.
    sendEvent("onSse", mapOf("kind" to kind, "status" to status, "reason" to reason))
  }

  internal fun closeEvents() {
    // Invalidate before cancel so callbacks from this stream see they are stale.
    sseGen++
    events?.cancel()
    // Nulled so OnActivityEntersBackground sees no open stream.
    events = null
  }

  internal fun stopPlayer() {
    // stop() errors are ignored, and release() always runs.
    player?.let {
      try { it.stop() } catch (_: Exception) {}
      it.release()
    }
    player = null
  }

  private fun cm(): ConnectivityManager =
    activeContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  private fun watchWifi() {
    // Only networks with Wi-Fi transport reach this callback.
    val req = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        // A repeated onAvailable for the same network keeps the client but still emits wifi true.
        val changed = wifi != network
        wifi = network
        if (changed) {
          synchronized(this@HubLinkModule) { hub?.close(); hub = null } // a new network means a new socket
          mgr?.networkChanged()
        }
        sendEvent("onNetwork", mapOf("wifi" to true))
      }

      override fun onLost(network: Network) {
        // Losing a network other than the tracked one is ignored.
        if (wifi == network) {
          wifi = null
          synchronized(this@HubLinkModule) { hub?.close(); hub = null }
          mgr?.networkChanged()
          sendEvent("onNetwork", mapOf("wifi" to false))
        }
      }
    }
    cm().registerNetworkCallback(req, callback)
    netCallback = callback
  }

  companion object {
    /**
     * Request code that ties OnActivityResult to the gallery pick.
     */
    private const val PICK_IMAGE = 29000
  }

  // Voice-note recorder, created on first use.
  private var recorder: Recorder? = null

  // Event stream and its generation; listeners compare against sseGen to
  // ignore a superseded stream.
  @Volatile private var events: EventSource? = null
  /**
   * Incremented on every subscribe and close. A listener acts only while its captured value still
   * matches.
   */
  @Volatile internal var sseGen = 0
  // Route generation of the last client handed out by current().
  @Volatile private var lastGen = 0

  // Pending gallery pick.
  @Volatile private var pickPromise: Promise? = null

  // Readback playback.
  internal var player: MediaPlayer? = null
}
