/*
 * Outcomes a password change can report, from success to storage failure.
 */
package com.daltelix.lingxi

enum class PasswordChangeResult {
    SUCCESS,
    INVALID_CURRENT,
    INVALID_NEW,
    MISMATCH,
    ALREADY_CONFIGURED,
    STORAGE_FAILURE
}
