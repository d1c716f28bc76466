/*
 * Renders a library session's card body from the DocumentSession held for the instance's life.
 * Calling the instance composes a padded column of three text lines.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale

/** The body of a session card in the library: title, scene and time, and the session's documents. */
internal class SessionCardContent(private val session: DocumentSession) {
    /**
     * The operator invoke lets a composable caller write card() to draw it.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(12.dp)) {
            Text(session.title, style = MaterialTheme.typography.titleSmall)
            // The fixed Locale.CHINA pattern gives the time to the minute on a 24-hour clock, such
            // as 14:05, whatever the device locale.
            Text(
                "${session.scene} · ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(session.recordedAt)}",
                style = MaterialTheme.typography.bodySmall,
            )
            // Titles A and B render as A、B, and an empty document list renders empty text.
            Text(session.documents.joinToString("、") { it.title }, style = MaterialTheme.typography.bodySmall)
        }
    }
}
