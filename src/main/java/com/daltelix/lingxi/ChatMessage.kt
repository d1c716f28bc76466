/*
 * Holds one chat entry's role and text, plus a sequence value that defaults to zero.
 */
package com.daltelix.lingxi

data class ChatMessage(val role: String, val text: String, val sequence: Long = 0)
