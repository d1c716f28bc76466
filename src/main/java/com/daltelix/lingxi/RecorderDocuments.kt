/*
 * Reads and writes the Markdown documents produced from recordings. A raw transcript document
 * carries header fields followed by a "## 原始转写" section whose body is the transcript. readSource
 * checks a document's name and location and confirms it can be summarized. It then gathers the
 * document's time, scene, topic and transcript into a RecordingSource. writeSummary turns that
 * source and a model result into a new, uniquely named summary document, which it writes through
 * RecordFileStorage.writeAtomically.
 */
package com.daltelix.lingxi

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RecorderDocuments {
    /**
     * Matches the heading line together with the empty line after it, with either LF or CRLF
     * endings, so the transcript starts right after that empty line.
     */
    private val rawHeading = Regex("(?m)^## 原始转写\\r?\\n\\r?\\n")
    private val sourceLine = Regex("(?m)^来源转写：([^\\r\\n]+)$")

    fun canSummarize(name: String, content: String): Boolean =
        (name.startsWith("录音转写_") || name.startsWith("会议记录_")) &&
            name.endsWith(".md") &&
            !extractTranscript(content).isNullOrBlank()

    // 保留转写正文内部空行，仅剥离文档结构的一个换行。
    fun extractTranscript(content: String): String? = rawHeading.find(content)?.let {
        val body = content.substring(it.range.last + 1)
        // For example, a body ending in "text\r\n" becomes "text", and one ending in "text\n\n"
        // becomes "text\n".
        if (body.endsWith("\r\n")) body.dropLast(2) else body.removeSuffix("\n")
    }

    fun sourceName(content: String): String? = sourceLine.find(content)?.groupValues?.get(1)

    fun readSource(directory: File, name: String): RecordingSource {
        // Rejects any name that has a directory part, such as "a/b.md", before it is joined to
        // directory.
        require(name == File(name).name) { "无效的原始记录文件名" }
        val file = File(directory, name).canonicalFile
        require(file.parentFile == directory.canonicalFile && file.isFile) { "原始记录不存在或不在内部目录" }
        val content = file.readText(Charsets.UTF_8)
        require(canSummarize(name, content)) { "此记录没有可整理的原始转写" }
        val header = Regex("(?m)^时间：([^\\r\\n]+)$").find(content)?.groupValues?.get(1).orEmpty()
        // Fields are read only from the text before the transcript heading, so a matching line
        // inside the transcript itself is ignored.
        val explicitScene = readField(content.substringBefore("## 原始转写"), "场景")
        val scene = explicitScene.ifBlank {
            // With no scene field, a name like "会议记录_<label>_..." that matches a RecordingScene
            // label gives that label; otherwise the default scene is used.
            RecordingScene.entries.firstOrNull { name.startsWith("会议记录_${it.label}_") }?.label ?: "录音笔"
        }
        val transcript = requireNotNull(extractTranscript(content))
        val topic = readField(content.substringBefore("## 原始转写"), "主题")
        return RecordingSource(file, transcript, header, scene, topic)
    }

    private fun readField(header: String, label: String): String =
        Regex("(?m)^${Regex.escape(label)}：([^\\r\\n]+)$").find(header)?.groupValues?.get(1).orEmpty()

    fun writeSummary(
        directory: File,
        source: RecordingSource,
        template: RecordingSummaryTemplate,
        focus: String,
        summary: String,
        format: SummaryOutputFormat = SummaryOutputFormat.MARKDOWN,
    ): File {
        require(summary.isNotBlank()) { "模型返回空白整理结果" }
        // A PDF also reserves the Markdown name it was derived from.
        val existing = directory.list()
            ?.flatMap { name ->
                if (name.endsWith(".pdf", ignoreCase = true)) listOf(name, name.dropLast(4) + ".md")
                else listOf(name)
            }
            .orEmpty()
        val file = File(
            directory,
            RecordFileStorage.uniqueName(DocumentFileNames.summary(source, template.label), existing),
        )
        val text = buildString {
            appendLine("# 录音总结")
            appendLine()
            if (source.recordedAt.isNotBlank()) appendLine("录音时间：${source.recordedAt}")
            // The generation time comes from the device clock and default time zone at the moment
            // of writing.
            appendLine("生成时间：${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())}")
            appendLine("来源转写：${source.file.name}")
            appendLine("场景：${source.scene}")
            if (source.topic.isNotBlank()) appendLine("主题：${source.topic}")
            appendLine("总结模板：${template.label}")
            appendLine("输出格式：${format.label}")
            // The focus section is written only when the normalized focus text is not blank.
            val note = RecordingSummaryRequest.normalizeFocus(focus)
            if (note.isNotBlank()) {
                appendLine()
                appendLine("## 本次整理重点")
                appendLine()
                appendLine(note)
            }
            appendLine()
            // The trimmed summary always follows after one empty line.
            appendLine(summary.trim())
        }
        RecordFileStorage.writeAtomically(file, text)
        return file
    }
}
