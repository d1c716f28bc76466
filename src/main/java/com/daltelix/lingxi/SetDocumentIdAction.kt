/*
 * Opens a document by storing its kind and file name joined by a colon.
 */
package com.daltelix.lingxi

import androidx.compose.runtime.MutableState

internal class SetDocumentIdAction(
    private val doc: SessionDocument,
    private val documentId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        documentId.value = "${doc.kind}:${doc.record.file.name}"
    }
}
