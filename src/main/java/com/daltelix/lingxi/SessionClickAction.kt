package com.daltelix.lingxi

import androidx.compose.runtime.MutableState

/** Opens a session of the library at its document list. */
internal class SessionClickAction(
    private val session: DocumentSession,
    private val sessionId: MutableState<String?>,
    private val documentId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        sessionId.value = session.id
        documentId.value = null
    }
}
