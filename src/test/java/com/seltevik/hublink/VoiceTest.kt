package com.seltevik.hublink

import android.app.Activity
import android.os.Looper.getMainLooper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.seltevik.hublink.stubs.*
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.RecordedPromise
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
  private val context get() = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val mic = Microphone()
  private val hub = HubStandIn().start()
  private val m = HubLinkModule()
  private lateinit var host: ModuleHost

  @Before fun phone() {
    AndroidKeyStoreStandIn.install()
    mic.install()
    Speaker.install()
    host = ModuleHost(m, context, activity).apply { create() }
  }

  /**
   * Closes the hub after every test, so the next instance starts its own.
   */
  @After fun off() { host.destroy(); hub.close() }

  private fun paired() {
    PhoneWifi(context).up()
    // Wi-Fi must be up before pairing; pair resolves with a non-null value on success.
    assertNotNull(call("pair", hub.qrV1(), "Kitchen").value)
  }

  private fun call(name: String, vararg a: Any?) = host.callAsync(name, *a).await()
  private fun body(p: RecordedPromise) = JSONObject((p.value as Map<*, *>)["body"] as String)
  /**
   * Rechecks ok every 5 ms and throws IllegalStateException once 10 s (10_000_000_000 ns) have
   * passed.
   */
  private fun until(ok: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (!ok()) { check(System.nanoTime() < end) { "timed out" }; Thread.sleep(5) }
  }
  /**
   * Advances the main looper 50 ms per round so the player's timed callbacks run, until the
   * promise settles.
   */
  private fun RecordedPromise.played(): Any? {
    until { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50)); settled }
    return value
  }
  private fun kinds() = host.events("onTalk").map { it!!["kind"] }
  /**
   * Waits for an onTalk event of this kind, then returns the latest one, so an earlier event of
   * the same kind is not picked up.
   */
  private fun talk(kind: String): Map<String, Any?> {
    until { kind in kinds() }
    return host.events("onTalk").last { it!!["kind"] == kind }!!
  }
  /**
   * 16 samples per millisecond (16 kHz). The square wave repeats every 8 samples at amplitude
   * ±8000, for example 600 ms gives 9600 samples.
   */
  private fun tone(ms: Int) = ShortArray(ms * 16) { if (it % 8 < 4) 8000 else -8000 }
  /**
   * ms × 32 zero bytes is ms × 16 silent 16-bit samples, wrapped by Wav.wrap into a cache file
   * named after the length.
   */
  private fun wav(ms: Int) = File(context.cacheDir, "$ms.wav").apply { writeBytes(Wav.wrap(ByteArray(ms * 32))) }.path
  // One barge-in from another thread while the next player is being set up, as the mic thread can.
  private fun hushWhilePreparing() = ShadowMediaPlayer.setMediaInfoProvider {
    thread { host.call("talkHush") }.join(300)
    Speaker.install()
    // From now on in this test, every clip that is set up reports a 5000 ms duration and no
    // preparation delay.
    ShadowMediaPlayer.MediaInfo(5000, 0)
  }
  private fun update(text: String) = body(call("request", "POST", "/updates", "{\"text\":\"$text\"}")).getString("id")

  @Test fun voiceNote() {
    paired()
    assertNull(call("startRecording").value)
    mic.play(tone(1000))
    until { mic.drained }
    val note = call("stopAndTranscribe")
    assertEquals(200, (note.value as Map<*, *>)["status"])
    assertEquals(mic.heard, body(note).getLong("samples"))
    assertTrue(body(note).getInt("durationMs") >= 1000)
    call("startRecording")
    mic.play(tone(500))
    until { mic.drained }
    assertTrue(body(call("stopAndSpeak")).has("clip"))
    call("startRecording")
    mic.play(tone(500))
    until { mic.drained }
    call("cancelRecording")
    // After cancelRecording, stopAndTranscribe still resolves, with status 0 and an empty body,
    // rather than rejecting.
    assertEquals(mapOf("status" to 0, "body" to "", "retryAfter" to null), call("stopAndTranscribe").value)
    call("startRecording")
    mic.play(tone(31_000))
    until { host.events("onRecord").contains(mapOf("kind" to "autostop")) }
    // 31 s of tone stops on its own with an autostop event and keeps 480 000 samples, which is 30
    // s at 16 samples per millisecond.
    assertEquals(480_000, body(call("stopAndTranscribe")).getInt("samples"))
  }

  @Test fun readback() {
    paired()
    assertNull(call("playReadback", wav(300)).value)
    assertTrue(m.player!!.isPlaying)
    host.call("stopPlayback")
    assertNull(m.player)
    // A directory path is rejected with ERR_BAD_PATH.
    assertEquals("ERR_BAD_PATH", call("playReadback", context.cacheDir.path).code)
    val id = update("hello")
    assertEquals(true, call("playUpdateReadback", id).value)
    assertEquals(200, m.player!!.duration)
    // The module clears player once the clip completes on the looper.
    until { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50)); m.player == null }
    assertEquals(false, call("playUpdateReadback", "99").value)
    // An unknown id and an id with a path suffix both resolve false.
    assertEquals(false, call("playUpdateReadback", "$id/x").value)
  }

  @Test fun talkCapture() {
    paired()
    assertNull(call("talkStart", null).value)
    // 600 ms of tone and then 20 000 silent samples (1.25 s) make one utterance.
    mic.play(tone(600) + ShortArray(20_000))
    val heard = talk("heard")
    assertEquals(listOf("hearing", "level", "thinking", "heard"), kinds().distinct())
    assertEquals(200, heard["status"])
    val clip = JSONObject(heard["body"] as String).getString("clip")
    assertEquals("done", host.callAsync("talkReply", clip, null).played())
    // A clip that cannot be played still gives "done" when a valid update id is passed. The next
    // line, with an unknown id as well, gives "none".
    assertEquals("done", host.callAsync("talkReply", "nope", update("hi")).played())
    assertEquals("none", call("talkReply", "nope", "99").value)
    hushWhilePreparing()
    assertEquals("cut", call("talkReply", clip, null).value)
    Thread.sleep(200)
    // Once the reply is cut, speaking is expected to be false again.
    assertFalse(m.vad.speaking)
    host.call("talkBusy", false)
    // 40 ms of tone is too short for an utterance: it starts hearing, then ends as dropped.
    mic.play(tone(40) + ShortArray(20_000))
    talk("dropped")
    host.call("talkBusy", true)
    mic.play(tone(600) + ShortArray(1400))
    until { mic.drained }
    host.call("talkBusy", false)
    host.call("talkMute")
    mic.play(tone(600))
    Thread.sleep(200)
    // Only the first and the dropped utterance raised hearing. Speech while busy and speech after
    // talkMute raised none.
    assertEquals(2, kinds().count { it == "hearing" })
  }

  @Test fun talkPlayback() {
    paired()
    assertEquals("ended", host.callAsync("talkPlay", wav(200), "info").played())
    val hushed = host.callAsync("talkPlay", wav(5000), null)
    // talkPlayDone is set only once a playback is under way, so the hush, the new clip or the
    // speech that follows always hits a running player.
    until { m.talkPlayDone != null }
    host.call("talkHush")
    assertEquals("cut", hushed.await().value)
    val first = host.callAsync("talkPlay", wav(5000), null)
    until { m.talkPlayDone != null }
    val next = host.callAsync("talkPlay", wav(200), null)
    // Starting a new talkPlay cuts the one already playing.
    assertEquals("cut", first.await().value)
    assertEquals("ended", next.played())
    assertEquals("ERR_BAD_PATH", call("talkPlay", null, null).code)
    assertEquals("ERR_BAD_PATH", call("talkPlay", "/none.wav", null).code)
    call("talkStart", null)
    val barged = host.callAsync("talkPlay", wav(5000), null)
    until { m.talkPlayDone != null }
    mic.play(tone(300))
    // Speech during playback while talk is on raises hearing with barge true and cuts the clip.
    assertEquals(true, talk("hearing")["barge"])
    assertEquals("cut", barged.await().value)
    val stopped = host.callAsync("talkPlay", wav(5000), null)
    until { m.talkPlayDone != null }
    host.call("talkStop")
    assertEquals("cut", stopped.await().value)
    hushWhilePreparing()
    assertEquals("cut", call("talkPlay", wav(4000), null).value)
  }

  @Test fun background() {
    call("talkStart", null)
    host.enterBackground()
    // Going to the background mutes talk, even without a pairing.
    assertEquals(mapOf("kind" to "muted", "why" to "background"), host.events("onTalk").last())
    call("startRecording")
    mic.play(tone(500))
    until { mic.drained }
    call("playReadback", wav(5000))
    host.enterBackground()
    assertNull(m.player)
    // A second background stops the readback player and drops the unfinished recording, so
    // transcribing gives status 0.
    assertEquals(0, (call("stopAndTranscribe").value as Map<*, *>)["status"])
  }

  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  @Test fun scanPicture() {
    val gallery = Gallery(activity, host)
    // A fixed text: ZXing misreads about one in a hundred perfect codes, so a fresh ticket would be flaky.
    val qr = """{"v":1,"hubId":"0123456789abcdef","ip":"127.0.0.1","port":8443,"ticket":"t1"}"""
    val scan = host.callAsync("scanPicture")
    // A second scan while one is pending is rejected at once with ERR_BUSY.
    assertEquals("ERR_BUSY", call("scanPicture").code)
    gallery.pick(qr)
    assertEquals(mapOf("status" to "ok", "text" to qr), scan.await().value)
    val blank = host.callAsync("scanPicture")
    gallery.pick(null)
    // A picture without a readable code resolves as none.
    assertEquals(mapOf("status" to "none"), blank.await().value)
    val cancelled = host.callAsync("scanPicture")
    gallery.cancel()
    assertEquals(mapOf("status" to "cancelled"), cancelled.await().value)
  }

  @Test fun vadRules() {
    var t = 0.0
    fun Vad.feed(rms: Double, n: Int = 1) =
      (1..n).mapNotNull { t += 43; frame(ShortArray(688) { i -> (if (i % 2 == 0) rms else -rms).times(32768).toInt().toShort() }, t) }
    val v = Vad()
    // A long run at 0.015 and one frame at 0.03 stay below the start level.
    assertEquals(listOf<Vad.Event>(), v.feed(0.015, 100) + v.feed(0.03))
    assertEquals(listOf(Vad.Event.Start(false)), v.feed(0.05))
    v.feed(0.05, 3)
    // 26 silent frames keep the utterance open; the 27th closes it.
    assertEquals(listOf<Vad.Event>(), v.feed(0.0, 26))
    val u = v.feed(0.0).single() as Vad.Event.Utterance
    assertEquals(8 + 3 + 27, u.pcm.size / 688)
    // 491 is 0.015 × 32768, so the utterance starts with quiet frames fed before speech began, not
    // with the start frame.
    assertEquals(491, u.pcm[0].toInt())
    val w = Vad()
    w.speaking = true
    // While speaking is set, a start is marked as a barge-in.
    assertEquals(listOf(Vad.Event.Start(true)), w.feed(0.1, 3))
    w.speaking = false
    // Without any silence, continuous speech still ends as one utterance within these 349 frames,
    // about 15 s.
    assertTrue(w.feed(0.1, 349).single() is Vad.Event.Utterance)
    // One loud frame and then silence starts and is dropped as too short.
    assertEquals(listOf(Vad.Event.Start(false), Vad.Event.Dropped), w.feed(0.1) + w.feed(0.0, 27))
    w.busy = true
    // While busy, loud frames give no event.
    assertEquals(listOf<Vad.Event>(), w.feed(0.1, 5))
  }

  @Test fun qrImageReadsInvertedCode() {
    val code = QRCodeWriter().encode("vhub", BarcodeFormat.QR_CODE, 200, 200)
    // Set modules become -1 (opaque white) on -16777216 (opaque black), an inverted code. The
    // index maps to x = it % 200, y = it / 200.
    assertEquals("vhub", QrImage.decode(200, 200, IntArray(40_000) { if (code[it % 200, it / 200]) -1 else -16777216 }))
  }
}
