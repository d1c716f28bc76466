/*
 * Decides whether a transcribed utterance should trigger a response, with synchronized entry
 * points sharing the latest partial text, its arrival time, the last trigger time and up to eight
 * recent normalized utterances. updatePartial records streaming text, onStablePartial may fire
 * early on an unchanged question, and onFinal handles finished sentences. Both of the latter go
 * through decide, which filters by length, cooldown and repetition before matching keyword lists.
 */
package com.daltelix.lingxi

class ConversationTriggerEngine(private val scene: String) {
    private var partial = ""
    private var partialAt = 0L
    private var lastAt: Long? = null
    private val recent = ArrayDeque<String>()

    @Synchronized
    fun updatePartial(text: String, nowMs: Long): TriggerDecision? {
        // Always returns null; it only stores the trimmed text and its time, which start the
        // debounce window that onStablePartial checks.
        partial = text.trim()
        partialAt = nowMs
        return null
    }

    // Only a question that stayed unchanged for the debounce window triggers early.
    @Synchronized
    fun onStablePartial(text: String, nowMs: Long): TriggerDecision? =
        if (text.trim() == partial && nowMs - partialAt >= STABLE_DEBOUNCE_MS &&
            (text.trim().endsWith("？") || text.trim().endsWith("?"))) decide(text, nowMs, true) else null

    @Synchronized
    fun onFinal(text: String, nowMs: Long): TriggerDecision? {
        partial = ""
        return decide(text, nowMs, false)
    }

    @Synchronized
    fun reset() {
        partial = ""
        lastAt = null
        recent.clear()
    }

    private fun decide(text: String, now: Long, isPartial: Boolean): TriggerDecision? {
        // Length counts letters and digits only, so punctuation and spaces never help reach the
        // 12-character minimum.
        val normalized = text.filter { it.isLetterOrDigit() }
        // Skip short utterances and anything within 15 s of the last trigger.
        if (normalized.length < 12 || lastAt?.let { now - it < 15_000 } == true) return null
        // Skip repeats of recently triggered utterances.
        if (recent.any { it == normalized || prefixSimilarity(it, normalized) >= 0.85 }) return null
        val reason = when {
            listOf("为什么", "怎么", "如何", "能不能", "是否", "请问", "吗", "？", "?").any(text::contains) ->
                "现场出现明确问题"

            listOf("无法接受", "不能接受", "不同意", "风险太大", "无法交付", "听不懂", "不明白", "存在风险", "需要决定", "需要决策").any(text::contains) ->
                "现场出现实质分歧或风险"

            scene == "商务" && listOf("保证最低", "必须承诺", "承担赔偿").any(text::contains) -> "涉及明确承诺边界"
            else -> return null
        }
        lastAt = now; recent.addLast(normalized)
        while (recent.size > 8) recent.removeFirst()
        return TriggerDecision(reason, 3, isPartial)
    }

    companion object {
        const val STABLE_DEBOUNCE_MS = 2_500L

        // Share of the shorter string that matches as a common prefix.
        internal fun prefixSimilarity(first: String, second: String): Double {
            if (first.isBlank() || second.isBlank()) return 0.0
            val min = minOf(first.length, second.length)
            var i = 0
            // For "abcdef" and "abcxyz" this gives 3/6 = 0.5; for "abc" against "abcdef" it gives
            // 1.0, so an utterance that is a prefix of a recent one counts as a repeat.
            while (i < min && first[i] == second[i]) i++
            return i.toDouble() / min.toDouble()
        }
    }
}
