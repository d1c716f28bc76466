/*
 * Turns a transcript into one summary through an AdviceProvider. A short transcript goes out as a
 * single COMPLETE request. A longer one is cut by chunks, each piece is summarized in turn as a
 * PART request, and the numbered results are joined into one MERGE request. A shared done flag
 * lets callback fire at most once, with either the first failure or the final result.
 */
package com.daltelix.lingxi

import java.util.concurrent.atomic.AtomicBoolean

object RecorderSummary {
    /**
     * Cuts pieces of at most limit chars. For example, with limit 10, "abcd\nefghijkl" becomes
     * "abcd\n" and then "efghijkl". An empty transcript yields an empty list.
     */
    fun chunks(transcript: String, limit: Int = AdviceProtocol.MAX_RECORD_CHARS): List<String> {
        require(limit > 0)
        val output = mutableListOf<String>()
        var start = 0
        while (start < transcript.length) {
            val hardEnd = (start + limit).coerceAtMost(transcript.length)
            // Prefer to cut right after the last line break inside the window.
            val end = if (hardEnd == transcript.length) {
                hardEnd
            } else {
                // A newline sitting exactly at start is not used, so the cut falls back to
                // hardEnd.
                transcript.lastIndexOf('\n', hardEnd - 1).takeIf { it > start }?.plus(1) ?: hardEnd
            }
            output += transcript.substring(start, end)
            start = end
        }
        return output
    }

    fun format(
        provider: AdviceProvider,
        transcript: String,
        template: RecordingSummaryTemplate = RecordingSummaryTemplate.GENERAL,
        focus: String = "",
        dispatch: (() -> Unit) -> Unit = { it() },
        onProgress: (completed: Int, total: Int) -> Unit = { _, _ -> },
        callback: (Result<String>) -> Unit,
    ) {
        val normalizedFocus = RecordingSummaryRequest.normalizeFocus(focus)
        val sections = chunks(transcript)
        // Set once by finish and checked before every request and delivery, so no work runs after
        // the summary has ended.
        val done = AtomicBoolean(false)

        fun finish(result: Result<String>) {
            if (done.compareAndSet(false, true)) callback(result)
        }

        fun request(request: RecordingSummaryRequest, receive: (Result<String>) -> Unit) {
            if (done.get()) return
            val delivered = AtomicBoolean(false)
            // Only the first result of a request is passed on, and only while the summary is still running.
            fun deliver(result: Result<String>) {
                // The delivered flag guards against a provider calling back more than once for the
                // same request.
                if (!delivered.compareAndSet(false, true) || done.get()) return
                dispatch {
                    // Rechecked because done may have been set between scheduling this block and
                    // running it.
                    if (done.get()) return@dispatch
                    try {
                        receive(result)
                    } catch (fault: Throwable) {
                        // An error thrown while handling a result ends the whole summary as a
                        // failure.
                        finish(Result.failure(fault))
                    }
                }
            }
            try {
                provider.formatRecording(request, ::deliver)
            } catch (fault: Throwable) {
                // A synchronous throw from the provider goes through deliver like any other
                // failure.
                deliver(Result.failure(fault))
            }
        }

        fun finishChunked() {
            val parts = mutableListOf<String>()

            fun summarize(index: Int) {
                if (index == sections.size) {
                    val packet = parts.mapIndexed { number, text -> "第${number + 1}段整理：\n$text" }.joinToString("\n\n")
                    // The joined packet must fit in one request; if it does not, the summary fails
                    // and no merge is sent.
                    if (packet.length > AdviceProtocol.MAX_RECORD_CHARS) {
                        finish(Result.failure(IllegalStateException("分段摘要过长，无法完整合并")))
                    } else {
                        // The total counts every part plus the merge, so 3 chunks report 1/4, 2/4
                        // and 3/4, then 4/4 for the merge.
                        onProgress(sections.size + 1, sections.size + 1)
                        request(
                            RecordingSummaryRequest(template, packet, RecordingSummaryStage.MERGE, normalizedFocus),
                            ::finish,
                        )
                    }
                    return
                }
                onProgress(index + 1, sections.size + 1)
                // The next part is requested only after this one succeeds, so parts run strictly
                // in order. A blank result or a failure stops the chain.
                request(RecordingSummaryRequest(template, sections[index], RecordingSummaryStage.PART, normalizedFocus)) { result ->
                    result.fold(
                        onSuccess = { value ->
                            if (value.isBlank()) {
                                finish(Result.failure(IllegalStateException("模型返回空白整理结果")))
                            } else {
                                parts += value
                                summarize(index + 1)
                            }
                        },
                        onFailure = { fault -> finish(Result.failure(fault)) },
                    )
                }
            }

            summarize(0)
        }

        // With zero or one section, the whole transcript is sent as a single COMPLETE request.
        if (sections.size <= 1) {
            onProgress(1, 1)
            request(
                RecordingSummaryRequest(template, transcript, RecordingSummaryStage.COMPLETE, normalizedFocus),
                ::finish,
            )
        } else {
            finishChunked()
        }
    }
}
