/*
 * Holds the live session's transcript lines, advice items and chat messages under one monitor.
 * Every public method is @Synchronized, and the list results are copies rather than the internal
 * lists. Advice and chat draw on one shared counter, so their sequence numbers interleave in
 * arrival order and start again at 1 after a reset.
 */
package com.daltelix.lingxi

class SessionHistoryStore {
    private val completedTranscript = mutableListOf<String>()
    private var partialTranscript = ""
    private val adviceItems = mutableListOf<SessionAdviceItem>()
    private val chatItems = mutableListOf<ChatMessage>()
    private var sourceSaved = false
    private var sequence = 0L

    @Synchronized
    fun reset() {
        completedTranscript.clear(); partialTranscript = ""; adviceItems.clear(); chatItems.clear(); sourceSaved = false; sequence = 0
    }

    @Synchronized
    fun markSourceSaved() { sourceSaved = true }

    @Synchronized
    fun resetCompletedOnOpen(recording: Boolean, processing: Boolean): Boolean {
        // Clears only when idle and the source has been saved, and reports whether it cleared:
        // saved but still processing returns false and keeps all state.
        if (recording || processing || !sourceSaved) return false
        completedTranscript.clear(); partialTranscript = ""; adviceItems.clear(); chatItems.clear(); sourceSaved = false; sequence = 0
        return true
    }

    @Synchronized
    fun replaceTranscript(completed: List<String>, partial: String = ""): String {
        completedTranscript.clear()
        // Blank lines are dropped and the partial line is trimmed, so repeated replacements never
        // pile up empty entries.
        completedTranscript.addAll(completed.filter { it.isNotBlank() })
        partialTranscript = partial.trim()
        return transcriptTextLocked()
    }

    @Synchronized
    fun transcriptText(): String = transcriptTextLocked()

    @Synchronized
    fun appendAdvice(text: String, triggerReason: String, createdAtMillis: Long): List<SessionAdviceItem> {
        // Pre-increment gives the first item 1; blank text is not stored, but the current list is
        // still returned.
        if (text.isNotBlank()) adviceItems.add(SessionAdviceItem(text.trim(), triggerReason.trim(), createdAtMillis, ++sequence))
        return adviceItems.toList()
    }

    @Synchronized
    fun adviceSnapshot(): List<SessionAdviceItem> = adviceItems.toList()

    @Synchronized
    fun appendChat(role: String, text: String): List<ChatMessage> {
        if (text.isNotBlank()) chatItems.add(ChatMessage(role.trim(), text.trim(), ++sequence))
        return chatItems.toList()
    }

    @Synchronized
    fun chatSnapshot(): List<ChatMessage> = chatItems.toList()

    /**
     * Relies on the caller holding the lock. The partial line comes last with a "[实时] " prefix,
     * and empty state yields an empty string.
     */
    private fun transcriptTextLocked(): String {
        val lines = mutableListOf<String>()
        lines.addAll(completedTranscript)
        if (partialTranscript.isNotBlank()) lines.add("[实时] $partialTranscript")
        return lines.joinToString("\n")
    }
}
