/*
 * Immutable record of a recorded session, its optional source meeting and its documents.
 */
package com.daltelix.lingxi

import java.util.Date

data class DocumentSession(
    val id: String,
    val title: String,
    val scene: String,
    val recordedAt: Date,
    val source: MeetingRecord?,
    val documents: List<SessionDocument>
)
