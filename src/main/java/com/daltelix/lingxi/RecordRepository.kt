/*
 * Keeps meeting records as Markdown files in a private recordings folder under the app's files
 * directory, with an optional same-named .pdf beside each one. It lists, shares, exports, saves to
 * Downloads and deletes those files. Every path from a record goes through requireManagedFile
 * before use. A PDF is rendered only by ensureOutputFile, which exportDocument calls.
 * shareDocument expects the PDF to exist already.
 */
package com.daltelix.lingxi

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.util.Date

class RecordRepository(private val context: Context) {
    private val directory = File(context.filesDir, "recordings")

    /**
     * Sorts newest first by modification time. A missing folder gives an empty list, and a file
     * that cannot be read shows the fallback text instead of failing the whole list.
     */
    fun list(): List<MeetingRecord> =
        directory.listFiles { file -> file.isFile && file.extension == "md" }
            ?.sortedByDescending { it.lastModified() }
            ?.map { file ->
                MeetingRecord(
                    file,
                    file.nameWithoutExtension,
                    Date(file.lastModified()),
                    runCatching {
                        file.readText(Charsets.UTF_8)
                    }.getOrElse { "记录读取失败" }
                )
            }.orEmpty()

    fun share(record: MeetingRecord) {
        val file = requireManagedFile(record.file)
        // getUriForFile throws if the file is not under a path configured for this authority, so
        // the share fails before any intent is sent.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/markdown")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // NEW_TASK is added because the repository's context may not be an Activity.
        context.startActivity(
            Intent.createChooser(intent, "分享记录").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun export(record: MeetingRecord, destination: Uri): Result<Unit> = runCatching {
        val source = requireManagedFile(record.file)
        // openOutputStream may return null, and the throw turns that into a failed Result.
        val output = context.contentResolver.openOutputStream(destination, "w")
            ?: throw IllegalStateException("无法打开目标文件")
        output.use { stream -> source.inputStream().use { input -> input.copyTo(stream) } }
    }

    internal fun exportDocument(document: SessionDocument, destination: Uri): Result<Unit> = runCatching {
        // Called only for its check. A record outside the folder fails the export before the
        // destination is opened.
        requireManagedFile(document.record.file)
        // Markdown output writes document.body, not the stored file. PDF output renders the
        // sibling first if it is missing.
        val pdf = if (document.outputFormat == SummaryOutputFormat.PDF) ensureOutputFile(document) else null
        val output = context.contentResolver.openOutputStream(destination, "w")
            ?: throw IllegalStateException("无法打开目标文件")
        output.use { stream ->
            if (pdf == null) stream.write(document.body.toByteArray())
            else pdf.inputStream().use { input -> input.copyTo(stream) }
        }
    }

    /**
     * Writes what exportDocument writes, the document's Markdown or its PDF, into a new entry of
     * the device's Downloads.
     */
    internal fun saveToDownloads(document: SessionDocument): Result<Unit> = runCatching {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, DocumentFileNames.forDocument(document))
            put(MediaStore.MediaColumns.MIME_TYPE, document.outputFormat.mime)
        }
        // insert returns null when no entry can be created, and that becomes a failed Result.
        val target = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("无法在下载目录新建文件")
        exportDocument(document, target).getOrThrow()
    }

    internal fun ensureOutputFile(document: SessionDocument): File {
        val markdown = requireManagedFile(document.record.file)
        if (document.outputFormat != SummaryOutputFormat.PDF) return markdown
        val target = requireManagedFile(File(markdown.parentFile, "${markdown.nameWithoutExtension}.pdf"), allowPdf = true)
        // The existence check is repeated inside a lock on the shared writer object, so two
        // concurrent callers do not both render the same PDF.
        if (!target.exists()) synchronized(SummaryPdfWriter) {
            if (!target.exists()) SummaryPdfWriter.write(target, document.record.content)
        }
        return target
    }

    internal fun shareDocument(document: SessionDocument) {
        requireManagedFile(document.record.file)
        // The copy goes to cache under a name not already listed there, so an earlier share copy
        // is not overwritten while another app may still read it.
        val shareDirectory = File(context.cacheDir, "document_shares").apply { mkdirs() }
        val target = File(
            shareDirectory,
            RecordFileStorage.uniqueName(
                DocumentFileNames.forDocument(document),
                shareDirectory.list()?.toList().orEmpty(),
            ),
        )
        val mimeType: String
        if (document.outputFormat == SummaryOutputFormat.PDF) {
            val pdf = requireManagedFile(
                File(document.record.file.parentFile, "${document.record.file.nameWithoutExtension}.pdf"),
                allowPdf = true,
            )
            // Unlike exportDocument, nothing is rendered here. ensureOutputFile must have produced
            // the PDF first.
            if (!pdf.isFile) throw IllegalStateException("PDF尚未生成")
            RecordFileStorage.writeAtomically(target) { output ->
                pdf.inputStream().use { input -> input.copyTo(output) }
            }
            mimeType = "application/pdf"
        } else {
            RecordFileStorage.writeAtomically(target, document.body)
            mimeType = "text/markdown"
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", target)
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType(mimeType)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "分享文档",
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun delete(record: MeetingRecord): Result<Unit> = runCatching {
        val file = requireManagedFile(record.file)
        // The format is read from the record's text, and the PDF sibling is removed before the
        // Markdown. Files that are already gone are not errors.
        if (SummaryOutputFormat.fromDocument(record.content) == SummaryOutputFormat.PDF) {
            val pdf = requireManagedFile(File(file.parentFile, "${file.nameWithoutExtension}.pdf"), allowPdf = true)
            if (pdf.exists() && !pdf.delete()) throw IllegalStateException("PDF删除失败")
        }
        if (file.exists() && !file.delete()) throw IllegalStateException("无法删除记录")
    }

    fun deleteAll(): Result<Int> = runCatching {
        // Stops at the first file that cannot be deleted, and earlier deletions stay done. The
        // count is the number of files listed.
        val files = directory.listFiles { file ->
            file.isFile && file.extension in setOf("md", "pdf")
        }.orEmpty()
        files.forEach { file -> requireManagedFile(file, allowPdf = true).let { managed ->
            if (!managed.delete()) throw IllegalStateException("无法删除 ${managed.name}")
        } }
        files.size
    }

    // Only accepts files lying directly in the recordings directory with an .md (or, if allowed, .pdf) extension.
    private fun requireManagedFile(file: File, allowPdf: Boolean = false): File {
        // Comparing canonical paths resolves ".." and links. For example, recordings/../notes.md
        // has the files directory as its parent and is rejected.
        val root = directory.canonicalFile
        val candidate = file.canonicalFile
        if (candidate.parentFile != root || (candidate.extension != "md" &&
                !(allowPdf && candidate.extension == "pdf"))) throw IllegalStateException("记录不在灵犀内部目录")
        return candidate
    }
}
