/*
 * Holds a trigger's reason, integer priority and whether it is partial.
 */
package com.daltelix.lingxi

data class TriggerDecision(
    val reason: String,
    val priority: Int,
    val isPartial: Boolean,
)
