/*
 * Pairs a generated document's text and metadata with the meeting record it came from.
 */
package com.daltelix.lingxi

/** An immutable generated document tied to a meeting record. */
data class SessionDocument(
    val record: MeetingRecord,
    val kind: DocumentKind,
    val title: String,
    val body: String,
    val generatedAt: String = "",
    val template: String = "",
    val focus: String = "",
) {
    /**
     * Summaries take the format detected from the record's content, not from body; every other
     * kind reports Markdown.
     */
    val outputFormat: SummaryOutputFormat
        get() =
            if (kind == DocumentKind.SUMMARY) {
                SummaryOutputFormat.fromDocument(record.content)
            } else {
                SummaryOutputFormat.MARKDOWN
            }
}
