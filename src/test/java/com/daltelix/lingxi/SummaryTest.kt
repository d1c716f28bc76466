/*
 * Tests summary generation from the app UI against the StandInServer model endpoint, which records
 * every prompt it receives. It covers a PDF summary copied to an export folder, a long transcript
 * summarized in parts and merged, and a summary cancelled mid-stream. Setup starts the speech and
 * model endpoints and points the app's settings at the model through useModelStandIn.
 */
package com.daltelix.lingxi

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.daltelix.lingxi.stubs.AndroidHost
import com.daltelix.lingxi.stubs.FolderDocumentsProvider
import com.daltelix.lingxi.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File

class SummaryTest : AppTest() {
    private val model = StandInServer.model
    private val speech = StandInServer.speech
    private val sentences = listOf("第一句，今天讨论发布计划。", "第二句，研发进度慢了两周。")

    @Before
    fun standIns() {
        StandInServer.start()
        speech.resume()
        speech.say(sentences)
        model.reset()
        useModelStandIn(context)
    }

    /**
     * Only prompts carrying the 录音素材： marker count as summary prompts.
     */
    private fun summaryPrompts() = model.prompts.filter { it.contains("录音素材：") }

    /**
     * Opens the record library from settings, then the record with the given title.
     */
    private fun openLibraryAt(title: String) {
        openSettings()
        click("查看记录")
        waitFor(title)
        click(title)
    }

    @Test
    fun recorderSummaryAsPdfIsSavedAndCopiedToTheExportFolder() {
        launchUnlocked()
        openSettings()
        click("选择默认保存文件夹")
        waitFor("默认文件夹：${FolderDocumentsProvider.folder.name}")
        compose.onNodeWithContentDescription("返回").performClick()

        startSession(RecordingScene.RECORDER)
        waitFor(sentences[1])
        clickButton("结束")
        clickButton("结束并保存")
        waitFor("生成总结", substring = false)
        clickButton("生成总结")
        click("通用整理")
        click("会议纪要")
        click("Markdown（.md）")
        click("PDF（.pdf）")
        type("重点内容", "只整理排期相关的内容")
        clickButton("生成")
        // The success message also confirms the copy to the default folder. The timeout is raised
        // to 30 seconds to allow for the model's reply.
        waitFor("总结已保存，并已复制到默认文件夹", timeoutMs = 30_000L)

        val prompt = summaryPrompts().single()
        assertTrue(prompt.contains("所选模板：会议纪要") && prompt.contains("只整理排期相关的内容"))
        // The transcript lines must appear after the marker in spoken order, joined by single line
        // breaks.
        assertTrue(prompt.substringAfter("录音素材：").contains(sentences.joinToString("\n")))
        val summary = File(context.filesDir, "recordings").listFiles()!!.single { it.readText().startsWith("# 录音总结") }
        assertTrue(summary.readText().contains("总结模板：会议纪要"))
        // The export folder must hold exactly one file, and that file must be the PDF.
        assertTrue(FolderDocumentsProvider.folder.listFiles()!!.single().name.endsWith(".pdf"))
    }

    @Test
    fun aLongTranscriptIsSummarizedInPartsThenMerged() {
        val line = "这是一段用于检验分段整理的较长转写内容，包含多个事实和观点。"
        // Writes 1,500 numbered lines so the transcript exceeds one chunk. The expected stages are
        // two parts and then one merge.
        writeRecord(context, "录音转写_20261201_100000.md", "录音笔", List(1_500) { "$it $line" }, topic = "长录音")
        launchUnlocked()
        openLibraryAt("长录音")
        clickButton("生成总结")
        clickButton("生成")
        waitFor("Markdown总结已保存", timeoutMs = 30_000L)
        // Each prompt is classed by its wording. A part prompt names a fragment of a long
        // recording, a merge prompt names the part drafts, and anything else counts as complete.
        val stages = summaryPrompts().map { if (it.contains("长录音中的一个片段")) "part" else if (it.contains("分段整理稿")) "merge" else "complete" }
        assertEquals(listOf("part", "part", "merge"), stages)
    }

    @Test
    fun aCancelledSummaryKeepsTheTranscript() {
        writeRecord(context, "录音转写_20261201_100000.md", "录音笔", sentences, topic = "取消总结")
        // Slows the streamed reply to 4 bytes every 50 ms so the cancel lands while the summary is
        // still running.
        model.streamBytesPer50Ms = 4
        launchUnlocked()
        openLibraryAt("取消总结")
        clickButton("生成总结")
        clickButton("生成")
        waitFor("正在整理录音内容")
        clickButton("取消总结")
        waitFor("已取消总结，原始转写已保留")
        AndroidHost.until { !RecordingSummaryService.isRunning }
        // The generate button is back, so the transcript can be summarized again.
        compose.onNodeWithText("生成总结").assertExists()
    }
}
