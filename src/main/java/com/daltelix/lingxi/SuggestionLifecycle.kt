/*
 * Stages a suggestion moves through, from preparing to dismissed.
 */
package com.daltelix.lingxi

enum class SuggestionLifecycle {
    PREPARING,
    READY,
    UPDATED,
    PINNED,
    EXPIRED,
    RETRACTED,
    DISMISSED
}
