/*
 * Shares a session document and marks it busy for the whole attempt. The output file is ensured on
 * the IO dispatcher, then shared on the caller's context. The busy flag is cleared in finally, so
 * it resets after success, failure or cancellation.
 */
package com.daltelix.lingxi

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun shareSessionDocument(
    documentBusy: MutableState<Boolean>,
    repository: RecordRepository,
    document: SessionDocument,
    operation: MutableState<String>,
) {
    documentBusy.value = true
    try {
        runCatching {
            withContext(Dispatchers.IO) {
                // This must complete before sharing; if it throws, the share call is skipped.
                repository.ensureOutputFile(document)
            }
            repository.shareDocument(document)
        }.onFailure {
            // Cancellation reaches the caller; any other failure in either step shows this single
            // retry message.
            if (it is CancellationException) throw it
            operation.value = "暂时无法分享，请重试"
        }
    } finally {
        documentBusy.value = false
    }
}
