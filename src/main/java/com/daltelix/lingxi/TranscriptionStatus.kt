package com.daltelix.lingxi

import android.content.Context

data class TranscriptionStatus(
    val issue: TranscriptionIssue = TranscriptionIssue.NONE,
    val title: String = "",
    val detail: String = "",
    val since: Long = 0L,
    val recovered: Boolean = false,
) {
    /**
     * Any issue other than NONE counts as a warning and blocks advice.
     */
    val warning: Boolean get() = issue != TranscriptionIssue.NONE
    val blocksAdvice: Boolean get() = warning

    /** The banner line for a status without a warning: the title with its guidance. */
    @Suppress("UNUSED_PARAMETER")
    fun sourceMessage(context: Context): String = listOf(title, detail).filter { it.isNotBlank() }.joinToString("：")
}
