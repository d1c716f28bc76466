/*
 * Merges automatic advice items and chat messages into one list ordered by sequence, giving each
 * row a display label.
 */
package com.daltelix.lingxi

object SessionTimeline {
    fun merge(
        advice: List<SessionAdviceItem>,
        chat: List<ChatMessage>
    ): List<SessionTimelineItem> {
        val adviceItems = advice.map { SessionTimelineItem(it.sequence, "自动建议", it.text) }
        val chatItems = chat.map { item ->
            val label = when (item.role) {
                "我" -> "我的提问"
                "军师" -> "军师回答"
                else -> item.role
            }
            SessionTimelineItem(item.sequence, label, item.text)
        }
        // sortedBy is stable, so on equal sequence numbers advice rows stay ahead of chat rows.
        return (adviceItems + chatItems).sortedBy(SessionTimelineItem::sequence)
    }
}
