/*
 * Runs at most one live advice request at a time and keeps only the newest offered request
 * waiting. Each start takes a new generation number, and cancelling, entering manual mode or
 * closing bumps it, so completions from superseded calls are ignored. Completions come back
 * through dispatch and the instance monitor, which guards all state, and then drain the next
 * request.
 */
package com.daltelix.lingxi

import java.io.InterruptedIOException

class LiveAdviceScheduler(private val now: () -> Long, private val dispatch: (() -> Unit) -> Unit, private val start: (AdviceRequest, (Result<AdviceResponse>) -> Unit) -> LiveRequest, private val preparing: (AdviceRequest) -> Unit, private val completed: (AdviceRequest, Result<AdviceResponse>, Long) -> Unit) {
    private data class Pending(val request: AdviceRequest, val createdAt: Long)
    private var pending: Pending? = null
    private var active: Pending? = null
    private var handle: LiveRequest? = null
    /**
     * While this is set, drain starts nothing, and offers only replace the pending request.
     */
    private var manual = false
    private var closed = false
    private var generation = 0L

    @Synchronized
    fun offer(request: AdviceRequest) {
        if (closed) return
        pending = Pending(request, now())
        // A request running for at least 4s is dropped when the conversation has moved on.
        active?.takeIf { old -> now() - old.createdAt >= 4000 && differentTopic(old.request, request) }?.run { invalidate() }
        drain()
    }

    @Synchronized
    fun beginManual() { manual = true; if (pending == null) pending = active; invalidate() }

    @Synchronized
    fun endManual() { manual = false; drain() }

    @Synchronized
    fun close() { closed = true; pending = null; invalidate() }

    private fun invalidate() { generation += 1; active = null; val current = handle; handle = null; current?.cancel() }

    // Starts the latest pending request unless one is running; requests older than 18s are discarded.
    private fun drain() {
        if (closed || manual || active != null) return
        val next = pending ?: return
        pending = null
        if (now() - next.createdAt >= LiveModelHttp.ADVICE_DEADLINE_MS) return
        active = next
        val call = ++generation
        preparing(next.request)
        val running = start(next.request) { result ->
            dispatch {
                synchronized(this) {
                    if (call != generation || active !== next || closed) return@dispatch
                    active = null; handle = null
                    val age = now() - next.createdAt
                    val latest = pending
                    // The result is delivered only within the deadline, and only if nothing is
                    // waiting or the waiting request is on the same topic; otherwise it is dropped
                    // silently.
                    if (age < LiveModelHttp.ADVICE_DEADLINE_MS && (latest == null || !differentTopic(next.request, latest.request))) {
                        completed(next.request, result, age)
                    } else if (latest == null) completed(next.request, Result.failure(InterruptedIOException("现场建议已过期")), age)
                    drain()
                }
            }
        }
        // If start completed synchronously, the reentrant monitor has already cleared or replaced
        // active, so the returned handle is cancelled instead of stored.
        if (call == generation && active === next) handle = running else running.cancel()
    }

    // Compares character bigrams of the last 100 letters/digits; low overlap means a new topic.
    private fun differentTopic(a: AdviceRequest, b: AdviceRequest): Boolean {
        val left = a.transcript.takeLast(100).filter(Char::isLetterOrDigit).windowed(2).toSet()
        val right = b.transcript.takeLast(100).filter(Char::isLetterOrDigit).windowed(2).toSet()
        // For example, 10 and 20 distinct bigrams sharing 3 give 3/10 = 0.3, which counts as a new
        // topic; an empty side never counts as new.
        return left.isNotEmpty() && right.isNotEmpty() && left.intersect(right).size.toDouble() / minOf(left.size, right.size) < 0.35
    }
}
