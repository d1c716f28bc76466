package com.daltelix.lingxi

import com.daltelix.lingxi.stubs.AndroidHost
import com.daltelix.lingxi.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File

class RecordingSessionTest : AppTest() {
    private val speech = StandInServer.speech
    private val sentences = listOf("第一句，今天讨论发布计划。", "第二句，研发进度慢了两周。", "第三句，下周一提交排期表。")

    @Before
    fun standIns() {
        StandInServer.start()
        speech.resume()
        speech.say(sentences)
    }

    private fun records() = File(context.filesDir, "recordings").listFiles().orEmpty().filter { it.extension == "md" }

    @Test
    fun recorderSessionTranscribesPausesResumesAndSaves() {
        launchUnlocked()
        startSession(RecordingScene.RECORDER)
        waitFor(sentences[0])

        clickButton("暂停")
        waitFor("已暂停")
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
        assertEquals(sentences.take(transcript.size), transcript)
        assertTrue(transcript.size >= 2)
    }
}
