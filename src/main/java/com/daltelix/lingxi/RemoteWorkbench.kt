/*
 * Keeps one recording session's transcript in step with a paired desktop workbench. Callers
 * acquire and release named owners, and while any remain a single-thread scheduler calls tick
 * every two seconds, backing off after failures. Recording calls begin, then feeds sentence,
 * partial, health and state, which write to the transcript store and bump a revision counter under
 * a shared lock. Each tick polls the workbench with the latest session snapshot. When a request
 * for that session arrives, it pushes the stored segments after the requested sequence plus the
 * current partial. Stop flushes the partial and arranges for the recording owner to be released
 * once syncing ends or times out.
 */
package com.daltelix.lingxi

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object RemoteWorkbench {
    private val lock = Any()
    /**
     * Named holders that keep the scheduler alive; release shuts the timer down only when this set
     * becomes empty.
     */
    private val owners = mutableSetOf<String>()
    /**
     * Bumped on every transcript or state change, reset to zero by begin, and pushed as
     * partialRevision.
     */
    private val revision = AtomicLong()
    private var context: Context? = null
    private var connectionStore: WorkbenchConnectionStore? = null
    private var store: RemoteTranscriptStore? = null
    @Volatile private var sessionId = ""
    @Volatile private var startedAt = 0L
    @Volatile private var partial = ""
    @Volatile private var warning = ""
    @Volatile private var finishingAt = 0L
    private var timer: ScheduledExecutorService? = null
    /**
     * Backoff state is written only on the scheduler thread, and tick does nothing until
     * elapsedRealtime reaches nextAttempt.
     */
    private var nextAttempt = 0L
    private var failures = 0

    @Volatile var status = "未连接"
        private set

    fun acquire(ctx: Context, owner: String) {
        synchronized(lock) {
            context = ctx.applicationContext; owners += owner
            // With no live session, a latest session still marked capturing or paused is stale
            // from an earlier run, so it is marked interrupted.
            if (sessionId.isEmpty()) storage(ctx).latest()?.takeIf {
                it.optString("state") in listOf("capturing", "paused")
            }?.let { storage(ctx).state(it.getString("phoneSessionId"), "interrupted") }
            if (timer == null) timer = Executors.newSingleThreadScheduledExecutor().apply {
                scheduleWithFixedDelay({
                    runCatching { tick() }.onFailure {
                        status = if (it is WorkbenchFailure) it.message.orEmpty() else "网络连接中断，等待自动重连"
                        // Exponential backoff, capped at 15 seconds
                        failures = minOf(failures + 1, 4)
                        // Successive failures wait 2, 4 and 8 seconds; at four failures 1000 shl 4
                        // is 16000, clamped to 15000 from then on.
                        nextAttempt = SystemClock.elapsedRealtime() + minOf(15000L, 1000L shl failures)
                    }
                }, 0, 2, TimeUnit.SECONDS)
            }
        }
    }

    fun release(owner: String) {
        synchronized(lock) {
            owners -= owner
            if (owners.isEmpty()) {
                timer?.shutdown()
                timer = null
            }
        }
    }

    private fun storage(ctx: Context) = synchronized(lock) {
        store ?: RemoteTranscriptStore(ctx.applicationContext).also { store = it }
    }

    fun begin(ctx: Context, scene: String) = synchronized(lock) {
        sessionId = ""
        sessionId = storage(ctx).begin(scene)
        startedAt = SystemClock.elapsedRealtime()
        partial = ""
        warning = ""
        revision.set(0)
        finishingAt = 0
        // The recording owner keeps ticks running on its own until stop, interrupted or a finished
        // sync releases it.
        acquire(ctx, "recording")
    }

    fun sentence(text: String) {
        synchronized(lock) {
            val ctx = context ?: return
            val id = sessionId.ifEmpty { return }
            storage(ctx).append(id, text, SystemClock.elapsedRealtime() - startedAt)
            partial = ""
            revision.incrementAndGet()
        }
    }
    fun partial(value: String) {
        synchronized(lock) {
            partial = value.take(20_000)
            revision.incrementAndGet()
        }
    }
    fun health(value: String) { warning = value.take(160) }
    fun state(value: String) {
        synchronized(lock) {
            val ctx = context ?: return
            if (sessionId.isNotEmpty()) storage(ctx).state(sessionId, value)
            revision.incrementAndGet()
        }
    }

    fun stop() {
        synchronized(lock) {
            // An unfinished partial is saved as a tagged sentence so it reaches the store;
            // sentence and state re-enter the already held lock.
            if (partial.isNotBlank()) sentence("[未定稿转写] $partial")
            state("stopped")
            finishingAt = SystemClock.elapsedRealtime()
        }
        val id = sessionId
        // This is a fallback release after five minutes, skipped if begin has since started a
        // different session.
        synchronized(lock) { timer }?.schedule({ if (sessionId == id) release("recording") }, 5, TimeUnit.MINUTES)
    }
    fun interrupted() { state("interrupted"); release("recording") }

    fun tick() {
        val ctx = context ?: return
        if (SystemClock.elapsedRealtime() < nextAttempt) return
        val binding = (connectionStore ?: WorkbenchConnectionStore(ctx).also { connectionStore = it }).load() ?: run {
            status = "未配对工作台"; return
        }
        val snapshot = storage(ctx).latest() ?: JSONObject().put("state", "idle")
        val poll = WorkbenchProtocol.post(binding, "poll", snapshot.put("warning", warning))
        val request = poll.optJSONObject("request")
        status = "已连接 · 等待电脑请求"
        failures = 0; nextAttempt = 0
        if (request == null) {
            // After stop, if the workbench sends no request for 20 seconds, the recording owner is
            // released.
            if (finishingAt > 0 && SystemClock.elapsedRealtime() - finishingAt > 20_000) release("recording")
            return
        }
        val phoneId = snapshot.optString("phoneSessionId")
        // Requests naming any session other than the latest stored one are ignored.
        if (phoneId != request.getString("phoneSessionId") || phoneId != storage(ctx).latest()?.optString("phoneSessionId")) return
        val push = synchronized(lock) {
            // The latest session may have changed meanwhile; check again while holding the lock
            if (phoneId != storage(ctx).latest()?.optString("phoneSessionId")) return
            // Revision and partial are read under the same lock, so partialRevision matches the
            // partial text pushed.
            val localRevision = revision.get()
            val segments = storage(ctx).batch(phoneId, request.getInt("afterSeq"))
            JSONObject().put("id", request.getString("id")).put("phoneSessionId", phoneId)
                .put("state", storage(ctx).latest()!!.getString("state"))
                .put("partialRevision", localRevision)
                .put("partial", if (segments.length() < 50) partial else "")
                .put("segments", segments).put("warning", warning)
        }
        WorkbenchProtocol.post(binding, "push", push)
        status = "正在同步到工作台"
        // A batch of 50 or more segments counts as not caught up, so the partial is withheld and a
        // stopped session keeps its owner while later polls fetch the rest.
        if (push.optString("state") == "stopped" && push.getJSONArray("segments").length() < 50) {
            release("recording"); status = "本次文字已同步"
        }
    }
}
