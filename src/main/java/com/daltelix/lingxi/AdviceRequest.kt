/*
 * Holds one advice call's inputs; optional fields default to empty strings or false.
 */
package com.daltelix.lingxi

data class AdviceRequest(
    val scene: String,
    val transcript: String,
    val triggerReason: String,
    val isPartial: Boolean,
    val userQuestion: String = "",
    val isManual: Boolean = false,
    val conversationContext: String = "",
    val sessionBrief: String = ""
)
