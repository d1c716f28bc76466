/*
 * Exports the selected document to the URI through the repository and returns its Result.
 */
package com.daltelix.lingxi

import android.net.Uri

internal suspend fun exportSelectedDocument(
    repository: RecordRepository,
    selected: SessionDocument,
    uri: Uri,
): Result<Unit> = repository.exportDocument(selected, uri)
