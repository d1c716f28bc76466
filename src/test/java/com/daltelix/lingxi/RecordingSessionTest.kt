/*
 * Runs whole recording sessions through the app UI against the StandInServer speech endpoint. It
 * covers recorder and meeting sessions, pause and resume, a speech outage, recovery of an
 * unfinished journal at launch, and a stale summary message. Before each test the endpoint is
 * resumed and given the three sentences, so a session hears them in order. Records are then read
 * back from files/recordings.
 */
package com.daltelix.lingxi

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.daltelix.lingxi.stubs.AndroidHost
import com.daltelix.lingxi.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import java.io.File

class RecordingSessionTest : AppTest() {
    private val speech = StandInServer.speech
    /**
     * Tests wait for a given sentence to appear rather than for a fixed time.
     */
    private val sentences = listOf("第一句，今天讨论发布计划。", "第二句，研发进度慢了两周。", "第三句，下周一提交排期表。")

    @Before
    fun standIns() {
        StandInServer.start()
        speech.resume()
        speech.say(sentences)
    }

    /** A recorder session from the first sentence, ended and saved. */
    private fun recordAndSave() {
        // Queued again so that a second session in the same test also hears the sentences from the
        // first one.
        speech.say(sentences)
        startSession(RecordingScene.RECORDER)
        waitFor(sentences[0])
        clickButton("结束")
        clickButton("结束并保存")
        waitFor("生成总结", substring = false)
    }

    /**
     * Only .md files in the app's recordings folder count as records, and a missing folder gives
     * an empty list.
     */
    private fun records() = File(context.filesDir, "recordings").listFiles().orEmpty().filter { it.extension == "md" }

    @Test
    fun recorderSessionTranscribesPausesResumesAndSaves() {
        launchUnlocked()
        startSession(RecordingScene.RECORDER)
        waitFor(sentences[0])

        clickButton("暂停")
        waitFor("已暂停")
        // The frame count taken at pause must stay the same while 1.5 seconds pass, both on the
        // looper and in real time.
        val framesAtPause = speech.frames.get()
        AndroidHost.pass(1_500)
        assertEquals("no audio is sent while paused", framesAtPause, speech.frames.get())

        clickButton("继续")
        waitFor(sentences[1])
        clickButton("结束")
        clickButton("结束并保存")
        waitFor("生成总结", substring = false)

        val record = records().single()
        assertTrue(record.name, record.name.matches(Regex("录音转写_\\d{8}_\\d{6}\\.md")))
        val transcript = RecorderDocuments.extractTranscript(record.readText())!!.lines()
        // How many sentences are heard before the end depends on timing. The transcript must
        // therefore match the first few sentences in order and hold at least two.
        assertEquals(sentences.take(transcript.size), transcript)
        assertTrue(transcript.size >= 2)
    }

    /** At the start's phone width, where the brief dialog's field takes the topic too. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xhdpi")
    fun meetingSessionRecordNamesItsSceneAndTopic() {
        launchUnlocked()
        startSession(RecordingScene.MEETING, topic = "发布计划评审")
        waitFor(sentences[0])
        clickButton("结束")
        clickButton("结束并保存")
        // No summary button is awaited here. The test waits instead for the service to stop and a
        // record to appear.
        AndroidHost.until { !RecordingService.isRunning && records().isNotEmpty() }

        val record = records().single()
        assertTrue(record.name, record.name.matches(Regex("会议记录_会议_\\d{8}_\\d{6}\\.md")))
        val source = RecorderDocuments.readSource(record.parentFile!!, record.name)
        assertEquals("会议", source.scene)
        assertEquals("发布计划评审", source.topic)
        assertTrue(source.transcript.startsWith(sentences[0]))
    }

    @Test
    fun speechOutageWarnsAndTheTextGoesOnAfterIt() {
        launchUnlocked()
        startSession(RecordingScene.MEETING)
        waitFor(sentences[0])
        // Stopping the speech endpoint must raise the not-yet-reconnected warning. After it
        // resumes, the next sentence must still arrive.
        speech.stop()
        waitFor("语音识别连接尚未恢复")
        speech.resume()
        waitFor(sentences[1])
        clickButton("结束")
        clickButton("结束并保存")
        AndroidHost.until { !RecordingService.isRunning }
    }

    @Test
    fun unfinishedJournalIsRecoveredOnOpen() {
        // Written straight into session_journals and released without complete, as if the process
        // had died mid-session.
        SessionJournal.create(File(context.filesDir, "session_journals"), "录音笔", "2026-12-01 10:00:00", "").apply {
            append("final", "断电前说完的一句话。")
            append("partial", "还没说完的")
            release()
        }
        launchUnlocked()
        waitFor("已找回 1 份中断记录")

        val record = records().single()
        assertTrue(record.name, record.name.startsWith("录音转写_恢复_"))
        // The unfinished partial line is kept after the final line and marked 未定稿转写.
        assertEquals("断电前说完的一句话。\n[未定稿转写] 还没说完的", RecorderDocuments.extractTranscript(record.readText()))

        // After a normal session and a relaunch the recovery notice must not show again, so the
        // recovered journal is not picked up twice.
        recordAndSave()
        AndroidHost.until { !RecordingService.isRunning && records().size == 2 }
        relaunch()
        AndroidHost.pass(1_000)
        assertFalse(shows("已找回", substring = true))
    }

    @Test
    fun aNewRecordingLeavesTheLastSummaryMessageBehind() {
        launchUnlocked()
        recordAndSave()
        // No model is configured in this test, so generating fails with the configure-model
        // message.
        clickButton("生成总结")
        clickButton("生成")
        waitFor("请先在设置中配置当前 AI 模型")
        // Backs out twice. The next session's screen must not carry the old failure text.
        repeat(2) { compose.onAllNodesWithText("返回").onFirst().performClick() }
        recordAndSave()
        assertFalse(shows("请先在设置中配置", substring = true))
    }
}
