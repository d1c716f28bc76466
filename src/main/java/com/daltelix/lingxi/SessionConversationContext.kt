/*
 * Keeps at most six question-and-answer turns, each capped in length, and renders them as numbered
 * text. A revision counter changes on every mutation, so callers can tell whether a snapshot is
 * still current.
 */
package com.daltelix.lingxi

/** Owns the mutable QA history and returns an immutable snapshot of it. */
internal class SessionConversationContext {
    private data class Turn(val question: String, var answer: String = "")

    private val turns = mutableListOf<Turn>()
    private var revision = 0L

    @Synchronized fun reset() {
        turns.clear()
        ++revision
    }

    @Synchronized fun addQuestion(question: String) {
        turns += Turn(question.trim().take(MAX_QUESTION_CHARS))
        while (turns.size > MAX_TURNS) turns.removeAt(0)
        ++revision
    }

    @Synchronized fun addAnswer(answer: String) {
        // Only the most recent question receives the answer; with no turns nothing is stored, but
        // the revision still changes.
        turns.lastOrNull()?.answer = answer.trim().take(MAX_ANSWER_CHARS)
        ++revision
    }

    @Synchronized fun snapshot(): Pair<Long, String> {
        val s = turns.mapIndexed { i, t -> buildString {
            append("关注${i + 1}：${t.question}")
            if (t.answer.isNotBlank()) append("\n已回答：${t.answer}")
        } }.joinToString("\n").takeLast(MAX_CONTEXT_CHARS)
        return revision to s
    }

    private companion object {
        const val MAX_TURNS = 6
        const val MAX_QUESTION_CHARS = 2_000
        const val MAX_ANSWER_CHARS = 2_000
        const val MAX_CONTEXT_CHARS = 8_000
    }
}
