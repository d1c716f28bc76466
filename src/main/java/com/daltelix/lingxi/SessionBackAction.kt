/*
 * Back navigation as a callable object: each call closes only the innermost open level, and it
 * exits only when nothing is open.
 */
package com.daltelix.lingxi

import androidx.compose.runtime.MutableState

internal class SessionBackAction(
    private val onExit: () -> Unit,
    private val documentId: MutableState<String?>,
    private val sessionId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = back(onExit, documentId, sessionId)
}

// Steps back from document to session to exiting the library
private fun back(onExit: () -> Unit, documentId: MutableState<String?>, sessionId: MutableState<String?>) {
    // With both ids set, one call clears only documentId, and the session stays open until the
    // next call.
    when {
        documentId.value != null -> documentId.value = null
        sessionId.value != null -> sessionId.value = null
        else -> onExit()
    }
}
