/*
 * Holds one recording-summary request, with the focus text normalized by the companion object.
 */
package com.daltelix.lingxi

data class RecordingSummaryRequest(
    val template: RecordingSummaryTemplate,
    val transcript: String,
    val stage: RecordingSummaryStage,
    val focus: String = "",
) {
    companion object {
        const val MAX_FOCUS_CHARS = 1200

        /**
         * The text is trimmed before it is cut, so a 1300-character focus keeps only its first
         * 1200 characters.
         */
        fun normalizeFocus(value: String): String =
            value.trim().take(MAX_FOCUS_CHARS)
    }
}
