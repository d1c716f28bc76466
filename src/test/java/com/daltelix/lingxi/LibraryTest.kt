/*
 * UI tests for the records library, reached from settings. Records and summaries are written into
 * files/recordings before launch. The tests then open, save, export, share, delete and clear them,
 * and check the Downloads folder, the documents provider folder and the chooser intent.
 */
package com.daltelix.lingxi

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.daltelix.lingxi.stubs.AndroidHost
import com.daltelix.lingxi.stubs.DownloadsStandIn
import com.daltelix.lingxi.stubs.FolderDocumentsProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class LibraryTest : AppTest() {
    private val lines = listOf("周会第一项：确认发布时间。", "周会第二项：分配测试任务。")

    private fun records() = File(context.filesDir, "recordings")

    /** A PDF summary of the 周会 record, as RecorderDocuments writes one. */
    private fun writeSummary() = File(records(), "录音总结_20261201_100000_会议纪要.md").writeText(
        "# 录音总结\n\n生成时间：2026-12-01 11:00:00\n来源转写：录音转写_20261201_100000.md\n场景：录音笔\n" +
            "总结模板：会议纪要\n输出格式：PDF\n\n## 议题\n\n- 发布时间已确认\n",
    )

    /** The 周会 record and its PDF summary, opened in the library's session list. */
    private fun openLibraryWithTheSummary() {
        // The record and its Markdown summary must exist before launch so that the list shows 周会.
        writeRecord(context, "录音转写_20261201_100000.md", "录音笔", lines, topic = "周会")
        writeSummary()
        launchUnlocked()
        openSettings()
        click("查看记录")
        waitFor("周会")
    }

    @Test
    fun sessionsListTheirDocumentsWhichOpenSaveExportAndDelete() {
        writeRecord(context, "会议记录_会议_20261202_090000.md", "会议", listOf("评审会只有一句。"), topic = "评审会")
        openLibraryWithTheSummary()
        waitFor("评审会")
        click("周会")
        click("原始转写")
        waitFor(lines[1])
        // Saving the raw transcript is expected to end in the retry message here.
        click("保存")
        waitFor("保存失败，请重试")
        // More than one 返回 node exists, so the first one is clicked.
        compose.onAllNodesWithText("返回").onFirst().performClick()

        click("会议纪要")
        click("保存")
        waitFor("已保存到本机")
        // The saved summary is a PDF, as its first bytes show.
        assertTrue(DownloadsStandIn.folder.listFiles()!!.single().readText().startsWith("%PDF"))
        click("导出")
        waitFor("文档已保存")
        assertTrue(FolderDocumentsProvider.folder.listFiles()!!.single().readText().startsWith("%PDF"))

        click("删除")
        confirm("删除")
        waitFor("所选文件已删除")
        assertFalse(File(records(), "录音总结_20261201_100000_会议纪要.md").exists())
        // The entry can leave the list after the message appears, so the test waits for it.
        AndroidHost.until { compose.onAllNodesWithText("会议纪要").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aPdfSummaryIsSharedThroughTheChooserAndMarkdownSharingFailsSoftly() {
        openLibraryWithTheSummary()
        click("周会")
        click("原始转写")
        click("分享")
        // Sharing the Markdown transcript shows a retry message instead of failing.
        waitFor("暂时无法分享，请重试")
        compose.onAllNodesWithText("返回").onFirst().performClick()

        click("会议纪要")
        click("分享")
        // The chooser starts some time after the click, so the test waits until an activity is
        // recorded.
        AndroidHost.until { shadowOf(context as Application).peekNextStartedActivity() != null }
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("分享文档", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream is a content URI in document_shares under the app's files authority.
        assertTrue(stream.toString(), stream.toString().startsWith("content://com.daltelix.lingxi.files/document_shares/"))
        val pdf = File(records(), "录音总结_20261201_100000_会议纪要.pdf").readBytes()
        // Reading through that URI gives the same bytes as the PDF written beside the Markdown
        // summary.
        assertArrayEquals(pdf, context.contentResolver.openInputStream(stream)!!.use { it.readBytes() })
    }

    @Test
    fun clearingTheLibraryDeletesEveryRecord() {
        openLibraryWithTheSummary()
        click("清空")
        confirm("全部删除")
        waitFor("暂无记录")
        // The recordings folder remains but holds no files.
        assertEquals(emptyList<String>(), records().list()!!.toList())
    }
}
