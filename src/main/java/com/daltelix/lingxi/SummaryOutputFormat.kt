/*
 * Summary export formats with their file extension and MIME type. Unknown input falls back to
 * Markdown.
 */
package com.daltelix.lingxi

enum class SummaryOutputFormat(
    val id: String,
    val label: String,
    val extension: String,
    val mime: String
) {
    MARKDOWN("markdown", "Markdown", "md", "text/markdown"),
    PDF("pdf", "PDF", "pdf", "application/pdf");

    companion object {
        fun fromId(id: String?): SummaryOutputFormat =
            entries.firstOrNull { it.id == id } ?: MARKDOWN

        /**
         * Only the header before the first "## " heading is searched, so a matching line in the
         * body does not select PDF.
         */
        fun fromDocument(content: String): SummaryOutputFormat =
            if (Regex("""(?m)^输出格式：PDF\r?$""")
                    .containsMatchIn(content.substringBefore("\n## "))
            ) PDF else MARKDOWN
    }
}
