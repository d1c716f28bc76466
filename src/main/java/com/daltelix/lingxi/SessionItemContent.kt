/*
 * Renders one session from the list as a full-width clickable card and is called from a lazy list
 * item scope by index. The click handler comes from SessionClickAction, built from the session and
 * the two mutable states this class shares with its creator.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class SessionItemContent(
    private val items: List<DocumentSession>,
    private val sessionId: MutableState<String?>,
    private val documentId: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws if index is outside the bounds of items.
        val session = items[index]
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = SessionClickAction(session, sessionId, documentId)),
        ) {
            SessionCardContent(session).invoke()
        }
    }
}
