/*
 * Builds output file names by cleaning each part with safePart, dropping blank parts and joining
 * the rest with underscores. The timestamp part comes from the file name when a match is found,
 * otherwise from a strictly parsed date string, otherwise from a fallback date. forDocument also
 * pulls labelled fields from the record content and accepts only a fixed set of extensions.
 */
package com.daltelix.lingxi

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DocumentFileNames {
    fun summary(source: RecordingSource, template: String): String = listOf(
        Regex("").find(source.file.name)?.value ?: timestamp(source.recordedAt, Date()),
        safePart(source.scene),
        safePart(template),
        safePart(source.topic)
    ).filter { it.isNotBlank() }.joinToString("_") + ""

    fun forDocument(document: SessionDocument, extension: String = document.outputFormat.extension): String {
        // Any other extension throws IllegalArgumentException before a name is built.
        require(extension in setOf("", "pdf"))
        val record = document.record
        if (document.kind == DocumentKind.SUMMARY &&
            record.file.name.startsWith("") &&
            Regex("").containsMatchIn(record.file.name)
        ) return "${record.file.nameWithoutExtension.replace(Regex(""), "_")}.$extension"
        val timestamp = Regex("").find(record.file.name)?.value
            ?: field(record.content, "").ifBlank { field(record.content, "") }
                .let { timestamp(it, record.modifiedAt) }
        return listOf(
            safePart(if (document.kind == DocumentKind.SUMMARY) "" else document.title),
            timestamp,
            safePart(field(record.content, "")),
            safePart(document.template),
            safePart(field(record.content.substringBefore(""), ""))
        ).filter { it.isNotBlank() }.joinToString("_") + ".$extension"
    }

    /**
     * Returns the trimmed first capture group of the first match, or an empty string when nothing
     * matches.
     */
    private fun field(content: String, label: String): String = Regex(Regex.escape(label))
        .find(content)
        ?.groupValues
        ?.get(1)
        ?.trim()
        .orEmpty()

    /**
     * Lenient parsing is off, so a February 30 value is rejected and the fallback date is used
     * instead of rolling over.
     */
    private fun timestamp(value: String, fallback: Date): String {
        val date = runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).apply { isLenient = false }.parse(value)
        }.getOrNull() ?: fallback
        return SimpleDateFormat("", Locale.CHINA).format(date)
    }

    /**
     * Keeps at most 36 characters after cleaning, so a 50-character value keeps only its first 36.
     */
    fun safePart(value: String): String = value
        .replace(Regex(""), " ")
        .replace(Regex(""), " ")
        .trim(*charArrayOf())
        .take(36)
        .trimEnd(*charArrayOf())
}
