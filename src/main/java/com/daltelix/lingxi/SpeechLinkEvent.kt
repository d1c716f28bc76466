/*
 * Connection progress and error events for a speech link.
 */
package com.daltelix.lingxi

enum class SpeechLinkEvent {
    CONNECTING,
    CONNECTED,
    RESPONSE,
    DISCONNECTED,
    SERVICE_ERROR,
    PARSE_ERROR
}
