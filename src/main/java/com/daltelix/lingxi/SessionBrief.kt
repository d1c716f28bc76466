/*
 * Holds six free-text fields describing a session and renders the non-blank ones as labeled lines,
 * trimming and length-capping each field first.
 */
package com.daltelix.lingxi

data class SessionBrief(
    val topic: String = "",
    val purpose: String = "",
    val desiredOutcome: String = "",
    val peopleAndLimits: String = "",
    val background: String = "",
    val adviceDirection: String = "",
) {
    /**
     * Trimming happens before capping, so surrounding whitespace doesn't use up the limit;
     * background allows 1,200 characters, advice direction 800, topic 200 and the rest 400.
     */
    fun normalized(): SessionBrief = SessionBrief(
        topic.trim().take(200),
        purpose.trim().take(400),
        desiredOutcome.trim().take(400),
        peopleAndLimits.trim().take(400),
        background.trim().take(1_200),
        adviceDirection.trim().take(800),
    )

    fun asText(): String {
        val item = normalized()
        // Blank fields are dropped, so an all-blank brief yields an empty string; lines follow
        // this list's order, not the constructor's.
        return listOf(
            item.background.ifBlank { null }?.let { "背景：$it" },
            item.adviceDirection.ifBlank { null }?.let { "建议方向：$it" },
            item.topic.ifBlank { null }?.let { "主题：$it" },
            item.purpose.ifBlank { null }?.let { "目的：$it" },
            item.desiredOutcome.ifBlank { null }?.let { "希望达成：$it" },
            item.peopleAndLimits.ifBlank { null }?.let { "关键人物或约束：$it" },
        ).filterNotNull().joinToString("\n")
    }
}
