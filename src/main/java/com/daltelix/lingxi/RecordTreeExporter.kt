/*
 * Copies one internal Markdown or PDF record from the app's recordings folder into a user-chosen
 * document tree through the Storage Access Framework, and returns the saved display name inside a
 * Result. export checks the source first. It then lists the names already in the target folder so
 * the new document gets a free name, and writes the bytes. Last, it rereads both copies and
 * compares their SHA-256 digests. Any failure after the document is created deletes that document
 * before the exception is captured by runCatching.
 */
package com.daltelix.lingxi

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

class RecordTreeExporter(private val context: Context) {
    fun export(source: File, directory: ExportDirectory): Result<String> = runCatching {
        val resolver = context.contentResolver
        val recordingsRoot = File(context.filesDir, "recordings").canonicalFile
        val sourceFile = source.canonicalFile
        // The canonical parent must equal the canonical recordings folder, so files in subfolders
        // or paths that climb out through ".." are rejected, and only md or pdf extensions pass.
        check(sourceFile.parentFile == recordingsRoot && sourceFile.extension in setOf("md", "pdf")) {
            "仅允许导出内部文档"
        }
        check(sourceFile.isFile && sourceFile.canRead()) { "内部记录不可读取" }
        val documentId = DocumentsContract.getTreeDocumentId(directory.uri)
        val parentUri = DocumentsContract.buildDocumentUriUsingTree(directory.uri, documentId)
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(directory.uri, documentId)
        val existing = resolver.queryChildNames(childrenUri)
        val fileName = RecordFileStorage.uniqueName(sourceFile.name, existing)
        val mimeType = if (sourceFile.extension == "pdf") "application/pdf" else MIME_TYPE
        var created: Uri? = null
        var verified = false
        try {
            created = DocumentsContract.createDocument(resolver, parentUri, mimeType, fileName)
                ?: error("无法在所选文件夹中新建记录")
            val expectedBytes = sourceFile.length()
            sourceFile.inputStream().use { input ->
                val output = resolver.openOutputStream(created, "w")
                    ?: error("无法写入所选文件夹")
                val writtenBytes = output.use { input.copyTo(it) }
                // Checking the source length again after the copy catches a source that changed
                // size while it was being copied.
                check(writtenBytes == expectedBytes && sourceFile.length() == expectedBytes) { "记录复制不完整" }
            }
            val expectedDigest = sourceFile.inputStream().use(::sha256)
            val actualDigest = resolver.openInputStream(created)?.use(::sha256)
                ?: error("无法校验已保存的记录")
            check(expectedDigest.contentEquals(actualDigest)) { "记录复制校验失败" }
            verified = true
            // The name the provider reports is returned, because it can differ from the requested
            // one; a blank result falls back to fileName.
            resolver.queryDisplayName(created).ifBlank { fileName }
        } finally {
            // Remove a copy that was created but could not be fully written and verified.
            if (!verified) created?.let { runCatching { DocumentsContract.deleteDocument(resolver, it) } }
        }
    }

    private fun android.content.ContentResolver.queryChildNames(uri: Uri): List<String> =
        query(uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?.use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0) ?: "") } }
            ?: error("无法读取所选文件夹")

    private fun android.content.ContentResolver.queryDisplayName(uri: Uri): String =
        query(uri, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) ?: "" else "" }
            .orEmpty()

    private fun sha256(input: InputStream): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // A zero-length read is skipped and the loop goes on; only a negative return ends the
            // stream.
            if (read > 0) digest.update(buffer, 0, read)
        }
        return digest.digest()
    }

    private companion object {
        const val MIME_TYPE = "text/markdown"
    }
}
