/*
 * Groups saved meeting records into display sessions. Each non-summary record becomes a session
 * holding its transcript or its whole text, plus every summary whose source name equals its file
 * name. Summaries whose source is absent are gathered into sessions keyed "orphan:" plus that
 * source name. Times come from "key：value" header lines, then from a timestamp in the file name,
 * then from the modified time, and sessions are returned newest first.
 */
package com.daltelix.lingxi

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SessionDocuments {
    /**
     * Finds the first whole line of the form key, full-width colon, value, and returns the value
     * trimmed, or an empty string when no line matches; the key is escaped so any regex characters
     * in it match literally.
     */
    fun field(content: String, key: String): String = Regex("""(?m)^${Regex.escape(key)}：([^\r\n]+)$""").find(content)?.groupValues?.get(1)?.trim().orEmpty()

    /**
     * Strict parsing rejects out-of-range parts such as month 13, and any parse failure becomes
     * null instead of an exception.
     */
    private fun time(value: String): Date? = runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).apply { isLenient = false }.parse(value) }.getOrNull()
    /**
     * Tries the "时间" field, then "录音时间", then the first run of eight digits, underscore, six
     * digits in the file name read as yyyyMMdd_HHmmss, and finally the record's modified time.
     */
    private fun recordedTime(record: MeetingRecord): Date = time(field(record.content, "时间")) ?: time(field(record.content, "录音时间")) ?: Regex("""\d{8}_\d{6}""").find(record.file.name)?.value?.let { runCatching { SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).apply { isLenient = false }.parse(it) }.getOrNull() } ?: record.modifiedAt

    fun index(records: List<MeetingRecord>): List<DocumentSession> {
        // Only the header before the first "\n## " is checked for a source name, so a "录音总结_" file
        // without one is handled as a source.
        val summaries = records.filter { it.file.name.startsWith("录音总结_") && RecorderDocuments.sourceName(it.content.substringBefore("\n## ")) != null }
        val sources = records.filter { it !in summaries }
        val sessions = mutableListOf<DocumentSession>()
        sources.forEach { source ->
            val transcript = RecorderDocuments.extractTranscript(source.content)
            // A blank "场景" field falls back to the first scene whose "会议记录_<label>_" prefix the
            // file name carries, else "录音笔".
            val scene = field(source.content, "场景").ifBlank { RecordingScene.entries.find { source.file.name.startsWith("会议记录_${it.label}_") }?.label ?: "录音笔" }
            val recorded = recordedTime(source)
            val title = "$scene · " + SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(recorded)
            // Only text before "## 原始转写" is searched, so a "主题" line inside the transcript is
            // ignored.
            val subtitle = field(source.content.substringBefore("## 原始转写"), "主题")
            val documents = mutableListOf<SessionDocument>()
            if (transcript != null) documents.add(SessionDocument(source, DocumentKind.TRANSCRIPT, "原始转写", transcript))
            // A transcript-bearing source with a "---" line in its header also lists its full
            // content as a second document.
            if (transcript != null && source.content.substringBefore("## 原始转写").contains("\n---\n")) documents.add(SessionDocument(source, DocumentKind.ORIGINAL_FILE, "会议综合记录（历史文档）", source.content))
            if (transcript == null) documents.add(SessionDocument(source, DocumentKind.ORIGINAL_FILE, "已保存文档", source.content))
            // Matching summaries are ordered by their "生成时间" field, newest first, falling back to
            // the modified time.
            summaries.filter { RecorderDocuments.sourceName(it.content) == source.file.name }
                .sortedByDescending { time(field(it.content, "生成时间")) ?: it.modifiedAt }
                .forEach { documents.add(summary(it)) }
            sessions.add(DocumentSession(source.file.name, subtitle.ifBlank { title }, scene, recorded, source, documents))
        }
        // Summaries whose source document is no longer present are grouped by the source name they refer to
        summaries.filter { summary -> sources.none { it.file.name == RecorderDocuments.sourceName(summary.content) } }
            .groupBy { RecorderDocuments.sourceName(it.content).orEmpty() }
            .forEach { (sourceName, items) ->
                val first = items.sortedBy { recordedTime(it) }.first()
                // An orphan group is dated by its earliest recorded summary, but its documents are
                // listed by modified time, newest first.
                sessions.add(DocumentSession("orphan:$sourceName", "原文缺失的总结", "历史资料", recordedTime(first), null, items.sortedByDescending { it.modifiedAt }.map(::summary)))
            }
        return sessions.sortedByDescending { it.recordedAt }
    }

    private fun summary(record: MeetingRecord): SessionDocument {
        val template = field(record.content, "总结模板").ifBlank { "总结" }
        // The fallback uses the same pattern that time() parses, so the label always has one
        // format.
        val generated = field(record.content, "生成时间").ifBlank { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(record.modifiedAt) }
        // Takes the first paragraph after "## 本次整理重点", ending at the first blank line, or an empty
        // string when the heading is absent.
        val standard = if (record.content.contains("## 本次整理重点")) record.content.substringAfter("## 本次整理重点").trimStart().substringBefore("\n\n").trim() else ""
        return SessionDocument(record, DocumentKind.SUMMARY, template, record.content, generated, template, standard)
    }
}
