package com.daltelix.lingxi

import androidx.compose.runtime.MutableState

/**
 * Lets back() run with these captured values as a plain () -> Unit callback.
 */
internal class SessionBackAction(
    private val onExit: () -> Unit,
    private val documentId: MutableState<String?>,
    private val sessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = back(onExit, documentId, sessionId)
}
