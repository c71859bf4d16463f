/*
 * Keeps one live HubClient to a paired hub and publishes every state change through emit. It
 * prefers a LAN route ("home") and falls back to the relay ("away"). Each kick bumps a generation
 * counter, closes the current client and queues choose on the single route thread. choose, use,
 * settle and later each check that generation, so results from a superseded attempt are dropped
 * and late clients are closed. Callers take a client and generation from current(), then report
 * errors through failed() with that same generation.
 */
package com.seltevik.hublink

import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Collections
import java.util.Random
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.max

import org.json.JSONObject

class ConnectionManager(
    private val pairing: () -> Pairing?,
    private val lanClient: (Pairing, String) -> HubClient?,
    // Looks up the hub's current LAN address within the given budget; null on miss.
    private val discover: (Pairing, Long) -> String?,
    private val relayClient: (Pairing) -> HubClient,
    private val hasWifi: () -> Boolean,
    private val hasNetwork: () -> Boolean,
    // Receives the current link state; may be called from worker threads.
    private val emit: (Map<String, Any?>) -> Unit,
    // Called with a LAN address that answered and differs from the paired one.
    private val onAddress: (String) -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
    private val lanBudgetMs: Long = 2000,
    private val backoffMs: List<Long> = listOf(1000, 2000, 4000, 8000, 16000, 30000),
    private val throttleMs: Long = 60_000,
) {
    // Runs every choose pass and every scheduled retry on one daemon thread, so route selection
    // never runs twice at once.
    private val exec = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "route").apply { isDaemon = true } }
    // Pool for concurrent LAN probes.
    private val probes = Executors.newCachedThreadPool { r -> Thread(r, "route-probe").apply { isDaemon = true } }
    // Handle of the pending retry; kick cancels it, and settle or later replace it.
    private var retry: ScheduledFuture<*>? = null
    private val random = Random()

    @Volatile var route: String = "reconnecting"; private set
    @Volatile var note: String? = null; private set
    @Volatile var link: JSONObject? = null; private set
    @Volatile private var client: HubClient? = null
    // Generation counter: each kick or stop increments it, and any callback carrying an older
    // value does nothing.
    @Volatile private var gen = 0
    // Index into backoffMs; use and retryNow reset it to 0, and later increments it after each
    // scheduled retry.
    @Volatile private var attempt = 0
    // Counts consecutive relay_busy answers; a relay 200 resets it, and the "busy" note appears
    // from the third one on.
    @Volatile private var busyCount = 0
    // Relay quota cutoff, kept in memory only.
    @Volatile var quotaUntil = 0L; private set
    @Volatile private var stopped = false

    // Throws with the current route as the error code when that route is a terminal state in
    // STOPS, otherwise with "reconnecting"; the returned generation is what failed() expects back.
    fun current(): Pair<HubClient, Int> =
        (client ?: throw HubError(if (route in STOPS) route else "reconnecting", "no route")) to gen

    fun start() = kick("start")
    fun networkChanged() = kick("network")
    // Resetting attempt makes the next backoff start again from the first entry.
    fun retryNow() { attempt = 0; kick("retry") }

    // Errors from an older generation are ignored. tls and 401 unauthorized settle with no retry,
    // network, relay_ and account_ codes restart selection, and any other code leaves the current
    // client in place.
    fun failed(g: Int, e: HubError) {
        if (g != gen) return
        when {
            e.code == "tls" -> settle(g, "keyChanged")
            e.status == 401 && e.code == "unauthorized" -> settle(g, "unlinked")
            e.code == "network" || e.code.startsWith("relay_") || e.code.startsWith("account_") -> kick("failed")
        }
    }

    fun stop() {
        stopped = true
        gen++
        client?.close()
        client = null
        exec.shutdownNow()
        probes.shutdownNow()
    }

    private fun kick(reason: String) {
        if (stopped) return
        val g: Int
        synchronized(this) {
            gen++; g = gen
            retry?.cancel(false)
            client?.close(); client = null
            route = "reconnecting"; note = null
        }
        // Published from the caller's thread before a route is chosen.
        publish(reason)
        exec.execute { choose(g) }
    }

    private sealed class Probe {
        object None : Probe()
        class Ok(val client: HubClient, val link: JSONObject?) : Probe()
        class Stop(val route: String) : Probe()
    }

    // Probes the last-known address and a freshly discovered one in parallel,
    // waiting up to lanBudgetMs in total. The first Ok or Stop wins; a plain
    // miss keeps waiting for the other probe. Late answers are closed rather
    // than leaked.
    private fun probeLan(p: Pairing): Probe {
        // Results come back in completion order, so the loop below can act on whichever probe
        // answers first.
        val ecs = ExecutorCompletionService<Probe>(probes)
        var pending = 0
        val tried = Collections.synchronizedSet(mutableSetOf<String>())

        fun probeAddress(ip: String): Probe? {
            // Discovery may return the paired address itself; the set makes the second probe of
            // that address a miss instead of a duplicate request.
            if (!tried.add(ip)) return null // same address already probed for this event
            val c = lanClient(p, ip) ?: return null
            try {
                val r = c.request(p.token, "GET", "/link", null)
                when (r.status) {
                    200 -> {
                        // Reported only when the answering address differs from the stored
                        // pairing.
                        if (ip != p.ip) onAddress(ip)
                        return Probe.Ok(c, parse(r.body))
                    }
                    401 -> { c.close(); return Probe.Stop("unlinked") }
                    else -> c.close()
                }
            } catch (e: HubError) {
                c.close()
                if (e.code == "tls") return Probe.Stop("keyChanged")
            }
            return null
        }

        ecs.submit(Callable<Probe> { probeAddress(p.ip) ?: Probe.None }); pending++
        ecs.submit(Callable<Probe> {
            val d = discover(p, lanBudgetMs)
            if (d != null) {
                probeAddress(d)?.let { return@Callable it }
            }
            Probe.None
        }); pending++
        val deadline = now() + lanBudgetMs
        var result: Probe = Probe.None
        while (pending > 0) {
            // Example: with a 2000 ms budget and the first miss arriving at 500 ms, the second
            // poll waits at most 1500 ms.
            val left = max(0L, deadline - now())
            // A null poll means the deadline passed, so the result stays None.
            val f = ecs.poll(left, TimeUnit.MILLISECONDS) ?: break
            pending--
            val r = runCatching { f.get() }.getOrDefault(Probe.None)
            if (r is Probe.Ok || r is Probe.Stop) { result = r; break }
        }
        // Drain stragglers off the caller's thread, closing any late client
        // within a bounded grace window.
        if (pending > 0) {
            // Runs on the probe pool so choose is not held up by slow stragglers.
            probes.execute {
                repeat(pending) {
                    runCatching {
                        (ecs.poll(10, TimeUnit.SECONDS)?.get() as? Probe.Ok)?.client?.close()
                    }
                }
            }
        }
        return result
    }

    private fun choose(g: Int) {
        if (g != gen || stopped) return
        // With no pairing the route settles as unlinked and no retry is scheduled.
        val p = pairing() ?: return settle(g, "unlinked")

        if (hasWifi()) {
            when (val r = probeLan(p)) {
                is Probe.Ok -> return use(g, r.client, "home", r.link)
                is Probe.Stop -> return settle(g, r.route)
                is Probe.None -> Unit
            }
        }
        // probeLan can take the whole budget, so a newer kick may have started meanwhile.
        if (g != gen) return

        // While the quota cutoff lies ahead, this settles on limit and schedules a retry for the
        // moment it passes.
        if (now() < quotaUntil) return settle(g, "limit", at = quotaUntil - now())
        if (!hasNetwork()) return later(g, "offline")

        // try/catch (not runCatching) so the HubError stays typed.
        val rc: HubClient
        try { rc = relayClient(p) } catch (e: HubError) { return handle(g, e) }
        try {
            val r = rc.request(p.token, "GET", "/link", null)
            when (r.status) {
                // A successful relay answer clears the busy streak.
                200 -> { busyCount = 0; return use(g, rc, "away", parse(r.body)) }
                401 -> { rc.close(); return settle(g, "unlinked") }
                else -> { rc.close(); return later(g, "unreachable") }
            }
        } catch (e: HubError) {
            rc.close()
            handle(g, e)
        }
    }

    private fun handle(g: Int, e: HubError) {
        // Throttling waits at least throttleMs, and quota sets the cutoff to the next UTC month
        // start. Policy and account codes settle without retry, while unknown codes back off as
        // unreachable or offline depending on hasNetwork.
        when (e.code) {
            "account_throttled", "relay_throttled" -> later(g, "reconnecting", note = "throttled", at = throttleMs)
            "account_blocked", "relay_policy" -> settle(g, "blocked")
            "account_unauthorized" -> settle(g, "signedOut")
            "relay_quota" -> { quotaUntil = nextUtcMonth(now()); settle(g, "limit", at = quotaUntil - now()) }
            "relay_busy" -> { busyCount++; later(g, "reconnecting", note = if (busyCount >= 3) "busy" else null) }
            "tls" -> settle(g, "keyChanged")
            else -> later(g, if (hasNetwork()) "unreachable" else "offline")
        }
    }

    private fun use(g: Int, c: HubClient, r: String, l: JSONObject?) {
        synchronized(this) {
            // A client that arrives after a newer kick is closed instead of installed.
            if (g != gen) { c.close(); return }
            attempt = 0; client = c; route = r; note = null; link = l
        }
        publish("selected")
    }

    // Settles on a route. With `at`, schedules one retry after that many ms;
    // choose() ignores it if a newer generation started meanwhile.
    private fun settle(g: Int, r: String, note: String? = null, at: Long? = null) {
        synchronized(this) {
            if (g != gen) return
            // Drops any client but leaves link as it was, so publish still reports the last known
            // link data.
            client?.close(); client = null; route = r; this.note = note
            if (at != null) retry = exec.schedule({ choose(g) }, at, TimeUnit.MILLISECONDS)
        }
        publish("settled")
    }

    private fun later(g: Int, r: String, note: String? = null, at: Long = 0) {
        synchronized(this) {
            if (g != gen) return
            route = r; this.note = note
            // Example: attempt 0 gives 1000 ms times a jitter in [0.8, 1.2), so 800 to 1200 ms.
            // Attempt 9 clamps to the last entry, 30000 ms, and a throttle's at of 60000 wins
            // through maxOf.
            val base = backoffMs[minOf(attempt, backoffMs.size - 1)]
            attempt++
            val jitter = 0.8 + random.nextDouble() * 0.4
            retry = exec.schedule({ choose(g) }, maxOf(at, (base * jitter).toLong()), TimeUnit.MILLISECONDS)
        }
        publish("retry")
    }

    private fun publish(reason: String) {
        // Reads link once so all fields come from the same snapshot. JSONObject.NULL becomes null
        // and numeric fields are sent as Double.
        val l = link
        emit(
            mapOf(
                "route" to route, "note" to note, "reason" to reason, "quotaUntil" to quotaUntil.toDouble(),
                "relay" to l?.optString("relay"),
                "month" to l?.opt("month").let { if (it == null || it == JSONObject.NULL) null else it },
                "usedBytes" to l?.opt("usedBytes")?.takeIf { it != JSONObject.NULL }?.let { (it as Number).toDouble() },
                "limitBytes" to l?.opt("limitBytes")?.takeIf { it != JSONObject.NULL }?.let { (it as Number).toDouble() },
                "asOf" to l?.opt("asOf")?.takeIf { it != JSONObject.NULL }?.let { (it as Number).toDouble() },
            )
        )
    }

    // Returns null for a body that is not a JSON object.
    private fun parse(s: String): JSONObject? = runCatching { JSONObject(s) }.getOrNull()

    companion object {
        // Route states treated as final by current(); anything else reports as reconnecting.
        private val STOPS = setOf("unlinked", "keyChanged", "blocked", "signedOut", "limit", "offline", "unreachable")

        // Any instant in a month maps to midnight UTC on the first day of the following month, and
        // a December instant rolls over to January of the next year.
        fun nextUtcMonth(nowMs: Long): Long =
            ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMs), ZoneOffset.UTC)
                .withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC)
                .plusMonths(1).toInstant().toEpochMilli()
    }
}
