/*
 * Unit-tests the record file rules: recovering interrupted session journals into records, reading
 * a named transcript as a summary source, splitting long transcripts into chunks, making unique
 * file names, and grouping transcripts with their summaries. Each test works in its own
 * TemporaryFolder, so no test sees another's files.
 */
package com.daltelix.lingxi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.Date

class RecordRulesTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun recoverySkipsActiveAndCompletedJournalsAndCountsDamagedLines() {
        val journals = folder.newFolder("journals")
        val records = folder.newFolder("records")
        // This journal is released but never completed, so recovery should pick it up. A
        // hand-written line appended after it must count as one damaged frame.
        SessionJournal.create(journals, "会议", "2026-12-01 10:00:00", "背景：季度评审").apply {
            append("final", "第一句。")
            append("advice", "先确认范围。")
            append("chat", "能延期吗", "我")
            append("chat_partial", "可以考虑")
            release()
        }.file.appendText("\n0\t{\"kind\":\"final\",\"text\":\"被篡改\"}\n")
        // Never released, so it stays held and recovery must skip it until the release further
        // down.
        val running = SessionJournal.create(journals, "会议", "2026-12-01 11:00:00", "").apply { append("final", "仍在录音。") }
        // Completed before release, so recovery leaves it out.
        SessionJournal.create(journals, "录音笔", "2026-12-01 12:00:00", "").apply {
            append("final", "已保存。")
            complete()
            release()
        }

        val report = SessionJournal.recoverAll(journals, records)
        assertEquals(1, report.files.size)
        assertEquals(1, report.damagedFrames)
        val text = report.files.single().readText()
        // The background given at creation heads its own section, and the leftover chat_partial
        // becomes an unfinished answer. The tampered line's text does not reach the transcript,
        // which holds only the first final line.
        assertTrue(text.contains("## 本次背景与目标\n\n背景：季度评审") && text.contains("军师（未完成回答）：可以考虑"))
        assertEquals("第一句。", RecorderDocuments.extractTranscript(text))
        // A second pass finds nothing, so a journal is not turned into a record twice.
        assertEquals(0, SessionJournal.recoverAll(journals, records).files.size)
        running.release()
        // Once released, the running journal is recovered on the next pass.
        assertEquals(1, SessionJournal.recoverAll(journals, records).files.size)
    }

    @Test
    fun sourcesMustBeNamedRecordsWithATranscriptInTheirFolder() {
        val records = folder.newFolder("recordings")
        File(records, "录音转写_20261201_100000.md").writeText("时间：2026-12-01 10:00:00\n\n## 原始转写\n\n第一句\n\n第二句\n")
        File(records, "笔记.md").writeText("## 原始转写\n\n内容\n")
        // Only a file named like 录音转写_ followed by digits yields a source. Its transcript is the
        // text under the 原始转写 heading with the outer blank lines trimmed, and its scene comes back
        // as 录音笔.
        val source = RecorderDocuments.readSource(records, "录音转写_20261201_100000.md")
        assertEquals("第一句\n\n第二句", source.transcript)
        assertEquals("录音笔", source.scene)
        // A relative path that climbs out of the folder is rejected, even though it names the same
        // file.
        assertThrows(IllegalArgumentException::class.java) { RecorderDocuments.readSource(records, "../recordings/录音转写_20261201_100000.md") }
        assertThrows(IllegalArgumentException::class.java) { RecorderDocuments.readSource(records, "笔记.md") }
        // A meeting-record name without the digit pattern is refused, even though the text has a
        // transcript heading.
        assertFalse(RecorderDocuments.canSummarize("会议记录_会议_x.md", "## 原始转写\n正文"))
    }

    @Test
    fun longTranscriptsSplitAfterLineBreaksWithinTheLimit() {
        // With limit 10, the first case cuts after the line break at character 7 rather than at
        // 10. The second case has no line break, so it cuts hard at 10 characters.
        assertEquals(listOf("abcdef\n", "ghij"), RecorderSummary.chunks("abcdef\nghij", limit = 10))
        assertEquals(listOf("abcdefghij", "kl"), RecorderSummary.chunks("abcdefghijkl", limit = 10))
        assertEquals(emptyList<String>(), RecorderSummary.chunks(""))
    }

    @Test
    fun uniqueNamesIgnoreCaseAndKeepTheExtension() {
        // Existing names are compared ignoring case, so REC.md blocks rec.md and rec_2.md is taken
        // too; the suffix goes before the extension as rec_3.md. A name such as .env gets its
        // suffix at the end.
        assertEquals("rec_3.md", RecordFileStorage.uniqueName("rec.md", listOf("REC.md", "rec_2.md")))
        assertEquals(".env_2", RecordFileStorage.uniqueName(".env", listOf(".env")))
    }

    @Test
    fun summariesJoinTheirSourceSessionOrAnOrphanGroup() {
        // Builds a record whose file path and name are the same string, with a fixed date.
        fun record(name: String, content: String) = MeetingRecord(File(name), name, Date(0), content)
        val source = record("会议记录_商务_20261201_100000.md", "时间：2026-12-01 10:00:00\n主题：报价\n\n## 原始转写\n\n内容\n")
        val summary = record("录音总结_a.md", "来源转写：会议记录_商务_20261201_100000.md\n总结模板：会议纪要\n输出格式：PDF\n\n## 纪要\n")
        val orphan = record("录音总结_b.md", "来源转写：已删除.md\n\n## 纪要\n")
        // The summary names its source on its 来源转写 line and joins that session. The orphan's
        // source is missing, so it gets a session of its own with the id orphan: plus that name
        // and no source.
        val sessions = SessionDocuments.index(listOf(source, summary, orphan))
        val session = sessions.single { it.source == source }
        assertEquals("报价", session.title)
        assertEquals("商务", session.scene)
        // Documents are listed transcript first, then summary, and the summary's 输出格式 line sets
        // PDF.
        assertEquals(listOf(DocumentKind.TRANSCRIPT, DocumentKind.SUMMARY), session.documents.map { it.kind })
        assertEquals(SummaryOutputFormat.PDF, session.documents[1].outputFormat)
        assertNull(sessions.single { it.id == "orphan:已删除.md" }.source)
        // An 输出格式 line below the first heading is not read, so the format falls back to Markdown.
        assertEquals(SummaryOutputFormat.MARKDOWN, SummaryOutputFormat.fromDocument("来源转写：x\n\n## 正文\n输出格式：PDF"))
    }
}
