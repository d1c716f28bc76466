/*
 * Keeps a crash-safe, append-only log of a recording session and later rebuilds Markdown recovery
 * records from logs that never reached completion. create makes the file, writes the start and
 * optional brief records and registers the file's canonical path in a shared active set under a
 * companion lock. append writes checksummed lines and syncs them to disk. complete writes a final
 * record and a ".completed" marker, and release removes the path from the active set. recoverAll
 * takes the same lock, skips active, recovered or completed journals, replays the valid lines of
 * the rest into a Markdown file and writes a ".recovered" marker that names it.
 */
package com.daltelix.lingxi

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.CRC32
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from create, which makes sure the file exists
 * and is registered as active.
 */
class SessionJournal private constructor(val file: File) {
    /**
     * This is set only by complete. After that, append throws, so a second complete call also
     * fails at its own append.
     */
    private var finished = false

    // Each record is written as its own line: CRC32 of the payload in hex, a tab, then the JSON payload.
    @Synchronized
    fun append(kind: String, text: String, label: String = "") {
        check(!finished) { "会话日志已结束" }
        val payload = JSONObject()
            .put("kind", kind)
            .put("text", text)
            .put("label", label)
            .toString()
        val bytes = payload.toByteArray(Charsets.UTF_8)
        // The hex is not zero-padded, for example 0x0A1B2C3D becomes "a1b2c3d". Recovery parses it
        // with toLong(16), so the missing leading zeros do not matter.
        val checksum = CRC32().also { it.update(bytes) }.value.toString(16)
        // The leading newline starts the record on a fresh line even if an earlier write was cut
        // off mid-line, so only the torn line fails its checksum. The blank lines this creates are
        // skipped during recovery.
        val line = "\n$checksum\t$payload\n"
        FileOutputStream(file, true).use {
            it.write(line.toByteArray(Charsets.UTF_8))
            it.flush()
            // Syncing forces the bytes to storage before append returns, so a record whose append
            // has returned survives a process crash.
            it.fd.sync()
        }
    }

    @Synchronized
    fun complete() {
        // If the process dies before the marker below is written, recovery still finds this record
        // and produces nothing for the journal.
        append("complete", "")
        finished = true
        RecordFileStorage.writeAtomically(File(file.parentFile, "${file.name}.completed"), "complete")
    }

    fun release() {
        // The file is not deleted. Once released without complete, the journal becomes eligible
        // for recoverAll.
        synchronized(lock) { active.remove(file.canonicalPath) }
    }

    companion object {
        private val lock = Any()
        /**
         * Holds the canonical paths of journals still open in this process, so recoverAll does not
         * treat a live session as interrupted.
         */
        private val active = mutableSetOf<String>()

        fun create(directory: File, scene: String, time: String, brief: String): SessionJournal = synchronized(lock) {
            check(directory.exists() || directory.mkdirs()) { "无法创建会话保护目录" }
            val file = File(directory, "session_${UUID.randomUUID()}.journal")
            // createNewFile returns false if the name already exists, which makes this check fail.
            check(file.createNewFile()) { "无法创建会话保护文件" }
            SessionJournal(file).also {
                it.append("start", time, scene)
                if (brief.isNotBlank()) it.append("brief", brief)
                // Registration happens under the lock together with the first appends, so
                // recoverAll cannot see the journal half-created.
                active += file.canonicalPath
            }
        }

        // Turns unfinished journals that are not in use into recovery records; damaged lines are skipped and counted.
        fun recoverAll(directory: File, records: File): SessionRecoveryReport = synchronized(lock) {
            val recovered = mutableListOf<File>()
            var failed = 0
            var ignoredRecords = 0
            (directory.listFiles { file -> file.isFile && file.extension == "journal" }.orEmpty()).forEach { journal ->
                if (journal.canonicalPath in active) return@forEach
                val marker = File(directory, "${journal.name}.recovered")
                if (marker.exists()) return@forEach
                val completedMarker = File(directory, "${journal.name}.completed")
                if (completedMarker.exists()) return@forEach
                // Any I/O or JSON failure here adds to failed and writes no marker, so the journal
                // is tried again on the next call.
                runCatching {
                    var scene = ""
                    var started = ""
                    var brief = ""
                    val stable = mutableListOf<String>()
                    var partial = ""
                    val advice = mutableListOf<String>()
                    val dialogue = mutableListOf<String>()
                    var dialoguePartial = ""
                    val adjustments = mutableListOf<String>()
                    var completed = false
                    journal.useLines(Charsets.UTF_8) { lines ->
                        lines.forEach { line ->
                            if (line.isBlank()) return@forEach
                            // A line counts only if it has a non-empty checksum before a tab, that
                            // checksum matches the payload, and the payload parses as JSON. A line
                            // truncated mid-JSON fails the checksum.
                            val record = runCatching {
                                val separator = line.indexOf('\t')
                                require(separator > 0)
                                val payload = line.substring(separator + 1)
                                val expected = CRC32().also { it.update(payload.toByteArray(Charsets.UTF_8)) }.value
                                require(line.substring(0, separator).toLong(16) == expected)
                                JSONObject(payload)
                            }.getOrNull()
                            if (record == null) {
                                ignoredRecords++
                                return@forEach
                            }
                            // Unknown kinds are ignored. A valid line with no "kind" throws here,
                            // outside the per-line catch, and fails the whole journal.
                            when (record.getString("kind")) {
                                "start" -> {
                                    started = record.getString("text")
                                    scene = record.optString("label")
                                }
                                "brief" -> brief = record.getString("text")
                                "final" -> {
                                    stable += record.getString("text")
                                    // A final record replaces the provisional transcript that came
                                    // before it, so only the newest partial after the last final
                                    // is kept.
                                    partial = ""
                                }
                                "partial" -> partial = record.getString("text")
                                "advice" -> advice += record.getString("text")
                                "chat" -> {
                                    dialogue += "${record.optString("label")}：${record.getString("text")}"
                                    dialoguePartial = ""
                                }
                                "chat_partial" -> dialoguePartial = record.getString("text")
                                "state" -> adjustments += record.getString("text")
                                "complete" -> completed = true
                            }
                        }
                    }
                    // A streamed answer that never became a chat record is kept and labelled as
                    // unfinished.
                    if (dialoguePartial.isNotBlank()) {
                        dialogue += "军师（未完成回答）：$dialoguePartial"
                    }
                    // start, brief and state records alone do not count as content. No marker is
                    // written in this case, so the journal is re-read on later calls.
                    if (completed || (stable.isEmpty() && partial.isBlank() && advice.isEmpty() && dialogue.isEmpty())) {
                        return@runCatching
                    }
                    val markdown = buildString {
                        appendLine("# 中断恢复记录")
                        appendLine()
                        appendLine("时间：$started")
                        appendLine("场景：$scene")
                        appendLine("恢复编号：${journal.nameWithoutExtension}")
                        appendLine()
                        appendLine("本次录音意外中断；以下为已保存文字，末尾临时转写尚未定稿。录音没有自动继续。")
                        if (brief.isNotBlank()) {
                            appendLine()
                            appendLine("## 本次背景与目标")
                            appendLine()
                            appendLine(brief)
                        }
                        if (advice.isNotEmpty()) {
                            appendLine()
                            appendLine("## 过程建议")
                            appendLine()
                            appendLine(advice.joinToString("\n\n"))
                        }
                        if (dialogue.isNotEmpty()) {
                            appendLine()
                            appendLine("## 过程问答")
                            appendLine()
                            appendLine(dialogue.joinToString("\n\n"))
                        }
                        if (adjustments.isNotEmpty()) {
                            appendLine()
                            appendLine("## 会话调整记录")
                            appendLine()
                            appendLine(adjustments.joinToString("\n\n"))
                        }
                        appendLine()
                        appendLine("## 原始转写")
                        appendLine()
                        stable.forEach { appendLine(it) }
                        if (partial.isNotBlank()) appendLine("[未定稿转写] $partial")
                    }
                    val base = "录音转写_恢复_${journal.nameWithoutExtension}"
                    var target = File(records, "$base.md")
                    // An existing file with identical content is reused, for example after a crash
                    // between writing it and writing the marker. Different content gets a unique
                    // name instead.
                    if (target.exists() && target.readText(Charsets.UTF_8) != markdown) {
                        target = File(records, RecordFileStorage.uniqueName("$base.md", records.list()?.toList().orEmpty()))
                    }
                    if (!target.exists()) RecordFileStorage.writeAtomically(target, markdown)
                    // The marker is written after the Markdown and stores the target's file name,
                    // so a crash in between only leads to the reuse check above.
                    RecordFileStorage.writeAtomically(marker, target.name)
                    recovered += target
                }.onFailure { failed++ }
            }
            SessionRecoveryReport(recovered, failed, ignoredRecords)
        }
    }
}
