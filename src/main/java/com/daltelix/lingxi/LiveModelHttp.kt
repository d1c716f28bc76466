/*
 * Runs one model HTTP request through OkHttp under a total time budget and delivers exactly one
 * result. execute and executeSummary choose the deadline, idle read timeout, streaming and
 * diagnostic kind, then hand off to executeWithBudget. executeWithBudget keeps per-request state
 * (cancel and delivered flags, the active call, attempt count and first-text time) that its nested
 * finish, emit and submit functions share. submit enqueues a call whose callbacks either resubmit
 * or call finish. The returned LiveRequest cancels the active call and records a cancelled timing.
 */
package com.daltelix.lingxi

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object LiveModelHttp {
    /**
     * Deadlines are total budgets in milliseconds, counted from the first submit and covering all
     * retries.
     */
    const val ADVICE_DEADLINE_MS = 18_000L
    const val CHAT_DEADLINE_MS = 90_000L
    const val SUMMARY_DEADLINE_MS = 180_000L

    /**
     * Chat tries streaming first, with a 90 s budget and a 25 s idle read timeout; advice never
     * streams and gets 18 s and 8 s.
     */
    fun execute(
        client: OkHttpClient,
        request: (Boolean) -> Request,
        chat: Boolean,
        onText: (String) -> Unit = {},
        callback: (Result<String>) -> Unit,
    ): LiveRequest = executeWithBudget(
        client = client,
        request = request,
        chat = chat,
        onText = onText,
        callback = callback,
        deadlineMs = if (chat) CHAT_DEADLINE_MS else ADVICE_DEADLINE_MS,
        idleTimeoutMs = if (chat) 25_000L else 8_000L,
        kind = if (chat) "chat" else "advice",
    )

    /**
     * Uses chat mode, so streaming is tried, but emitted text is discarded; emitting still records
     * first-text time and blocks later retries.
     */
    fun executeSummary(
        client: OkHttpClient,
        request: (Boolean) -> Request,
        callback: (Result<String>) -> Unit,
    ): LiveRequest = executeWithBudget(
        client = client,
        request = request,
        chat = true,
        onText = {},
        callback = callback,
        deadlineMs = SUMMARY_DEADLINE_MS,
        idleTimeoutMs = 90_000L,
        kind = "summary",
    )

    private fun executeWithBudget(
        client: OkHttpClient,
        request: (Boolean) -> Request,
        chat: Boolean,
        onText: (String) -> Unit,
        callback: (Result<String>) -> Unit,
        deadlineMs: Long,
        idleTimeoutMs: Long,
        kind: String,
    ): LiveRequest {
        // nanoTime gives a monotonic clock for elapsed(); wall-clock time is kept only as the
        // recorded start.
        val startedNs = System.nanoTime()
        val startedAt = System.currentTimeMillis()
        val cancelled = AtomicBoolean(false)
        // Set once by either finish or cancel, so the callback and diagnostics record happen at
        // most once between them.
        val delivered = AtomicBoolean(false)
        // Guards active so that cancel either sees a newly created call or submit sees the cancel
        // flag.
        val lock = Any()
        var active: Call? = null
        var attempts = 0
        var firstTextMs: Long? = null
        // Once any text reaches onText, no retry or fallback happens, so the caller never sees
        // output from two attempts mixed.
        var sawVisibleText = false

        fun elapsed() = ((System.nanoTime() - startedNs) / 1_000_000L)

        // Ignored after cancel or prior delivery. The outcome label is http_<status> for
        // ModelServiceException, the exception's simple class name otherwise, or complete on
        // success; for example, a 503 gives http_503.
        fun finish(result: Result<String>) {
            if (cancelled.get() || !delivered.compareAndSet(false, true)) return
            val outcome = result.exceptionOrNull()?.let {
                if (it is ModelServiceException) "http_${it.status}" else it.javaClass.simpleName
            } ?: "complete"
            LiveDiagnostics.record(
                LiveTiming(
                    kind = kind,
                    startedAtMs = startedAt,
                    firstTextMs = firstTextMs,
                    totalMs = elapsed(),
                    attempts = attempts,
                    outcome = outcome,
                )
            )
            callback(result)
        }

        // Does nothing after cancel or delivery; the first call stamps firstTextMs.
        fun emit(text: String) {
            if (cancelled.get() || delivered.get()) return
            if (!sawVisibleText) {
                sawVisibleText = true
                firstTextMs = elapsed()
            }
            onText(text)
        }

        // Timeouts shrink to the remaining budget: in chat with 70 s elapsed, 20 000 ms remain, so
        // connect is 10 000, read is min(25 000, 20 000) = 20 000 and the call timeout is 20 000.
        fun submit(allowStream: Boolean, allowRetry: Boolean) {
            if (cancelled.get() || delivered.get()) return
            val remainingMs = deadlineMs - elapsed()
            if (remainingMs <= 0) {
                finish(Result.failure(InterruptedIOException("模型等待结束")))
                return
            }
            attempts += 1
            // Errors from building the client or from the request lambda are delivered through
            // finish, not thrown.
            val call = runCatching {
                client.newBuilder()
                    .connectTimeout(minOf(10_000L, remainingMs), TimeUnit.MILLISECONDS)
                    .readTimeout(minOf(idleTimeoutMs, remainingMs), TimeUnit.MILLISECONDS)
                    .callTimeout(remainingMs, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(request(allowStream))
            }.getOrElse {
                finish(Result.failure(it))
                return
            }

            synchronized(lock) {
                if (cancelled.get()) {
                    call.cancel()
                    return
                }
                active = call
            }

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, error: IOException) {
                    // A retry needs no visible text yet and at least 1 s of budget left; it passes
                    // allowRetry false so it cannot chain further retries.
                    if (allowRetry && !sawVisibleText && !cancelled.get() &&
                        elapsed() < deadlineMs - 1_000L
                    ) {
                        submit(allowStream, false)
                    } else {
                        finish(Result.failure(error))
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val status = response.code
                    if (!response.isSuccessful) {
                        // The error body is closed before any resubmit so its connection is
                        // released.
                        response.close()
                        when {
                            // Server rejected the streaming request: fall back to a plain one.
                            allowStream && !sawVisibleText && status in setOf(400, 415, 422, 501) ->
                                submit(false, false)
                            allowRetry && !sawVisibleText &&
                                (status == 408 || status in 500..599) &&
                                elapsed() < deadlineMs - 1_000L ->
                                submit(allowStream, false)
                            else ->
                                finish(Result.failure(ModelServiceException(status)))
                        }
                        return
                    }

                    val result = runCatching {
                        response.use { successful ->
                            val body = successful.body
                                ?: throw IllegalArgumentException("模型未返回内容")
                            // Streams only if streaming was requested and the response content
                            // type is event-stream; otherwise the body is parsed whole.
                            val stream = allowStream &&
                                body.contentType()?.subtype?.contains("event-stream") == true
                            if (stream) {
                                val reader = ChatEventReader(::emit)
                                val source = body.source()
                                // Stops on cancel, when the reader reports finished, or at end of
                                // input, where readUtf8Line returns null.
                                while (!cancelled.get() && !reader.finished) {
                                    reader.line(source.readUtf8Line() ?: break)
                                }
                                reader.result()
                            } else {
                                // Non-streamed chat text is emitted once in full so onText still
                                // receives it; advice is never emitted.
                                ChatCompletionsClient.parseContent(body.string()).also { full ->
                                    if (chat) emit(full)
                                }
                            }
                        }
                    }
                    // Only IOExceptions, such as a dropped stream, are retried; parse failures
                    // finish at once.
                    if (result.isFailure && allowRetry && !sawVisibleText &&
                        result.exceptionOrNull() is IOException &&
                        elapsed() < deadlineMs - 1_000L
                    ) {
                        submit(allowStream, false)
                    } else {
                        finish(result)
                    }
                }
            })
        }

        // Catches synchronous throws from the first submit so the caller always gets a result.
        runCatching { submit(allowStream = chat, allowRetry = true) }
            .onFailure { finish(Result.failure(it)) }

        // Sets the flag first so pending callbacks and submits stop. It records cancelled only if
        // nothing was delivered, and the callback is never invoked afterward.
        return LiveRequest {
            cancelled.set(true)
            synchronized(lock) { active?.cancel() }
            if (delivered.compareAndSet(false, true)) {
                LiveDiagnostics.record(
                    LiveTiming(
                        kind = kind,
                        startedAtMs = startedAt,
                        firstTextMs = firstTextMs,
                        totalMs = elapsed(),
                        attempts = attempts,
                        outcome = "cancelled",
                    )
                )
            }
        }
    }

}
