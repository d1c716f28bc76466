/*
 * Issue kinds reported by TranscriptionHealth.snapshot; NONE means healthy.
 */
package com.daltelix.lingxi

enum class TranscriptionIssue {
    NONE, NETWORK, CONNECTING, INPUT, SILENCED, RECOGNITION, SERVICE
}
