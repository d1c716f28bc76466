/*
 * Lists the selectable backends with their stored keys and labels.
 */
package com.daltelix.lingxi

enum class AdviceProviderType(val storageValue: String, val displayName: String) {
    DEEPSEEK("deepseek", "DeepSeek 官方"),
    COMPATIBLE("compatible", "GPT兼容中转站");

    companion object {
        fun fromStorage(value: String?): AdviceProviderType {
            // Null or unknown stored values fall back to DEEPSEEK.
            return entries.firstOrNull { it.storageValue == value } ?: DEEPSEEK
        }
    }
}
