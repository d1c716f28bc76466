/*
 * Risk levels as sent over the wire, each with a display label.
 */
package com.daltelix.lingxi

enum class AdviceRiskLevel(val wireValue: String, val displayName: String) {
    NORMAL("normal", "正常"),
    NOTICE("notice", "留意"),
    HIGH("high", "高风险");

    companion object {
        fun fromWire(value: String?): AdviceRiskLevel {
            // Matching ignores case; null or unrecognized values become NORMAL.
            val normalized = value?.lowercase()
            return entries.firstOrNull { it.wireValue == normalized } ?: NORMAL
        }
    }
}
