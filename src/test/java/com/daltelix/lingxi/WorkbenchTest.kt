/*
 * Tests the workbench connection through the app. It covers pairing by pasted code, which must
 * survive a relaunch and can be undone, the order in which a session's lines reach the workbench
 * endpoint, and marking an unfinished stored session as interrupted on launch. The StandInServer
 * workbench is reset before each test.
 */
package com.daltelix.lingxi

import androidx.compose.ui.test.onNodeWithText
import com.daltelix.lingxi.stubs.AndroidHost
import com.daltelix.lingxi.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class WorkbenchTest : AppTest() {
    private val workbench = StandInServer.workbench
    private val speech = StandInServer.speech

    @Before
    fun standIns() {
        StandInServer.start()
        workbench.reset()
        speech.resume()
    }

    private fun openWorkbenchCard() {
        openSettings()
        compose.onNodeWithText("工作台连接").assertExists()
    }

    @Test
    fun pairingWithThePastedCodeSurvivesARestartAndUnpairs() {
        launchUnlocked()
        openWorkbenchCard()
        type("配对码", "0123456789abcdef0123456789abcdef")
        retype("工作台地址", StandInServer.origin)
        click("建立连接")
        // The bare hex code is answered with 403, which is shown as a failure that suggests
        // retrying later.
        waitFor("工作台连接失败（403），稍后重试")

        // The pairing JSON from the server carries the origin and the code that the server
        // accepts.
        retype("配对码", workbench.pairingJson(StandInServer.origin))
        click("建立连接")
        waitFor("配对成功")
        waitFor("已连接 · 等待电脑请求")

        relaunch()
        openWorkbenchCard()
        waitFor("已连接 · 等待电脑请求")
        click("取消配对")
        waitFor("未配对")
        assertNull(WorkbenchConnectionStore(context).load())
    }

    @Test
    fun aSessionsLinesReachTheWorkbenchInOrderAndStoppedComesLast() {
        // Saves the pairing directly so the test starts already connected.
        WorkbenchConnectionStore(context).save(WorkbenchProtocol.pair(StandInServer.origin, workbench.code))
        val sentences = listOf("第一句，工作台应当收到。", "第二句，顺序不能乱。", "第三句，结束后标记停止。")
        speech.say(sentences)
        launchUnlocked()
        startSession(RecordingScene.RECORDER)
        waitFor(sentences[1])
        clickButton("结束")
        clickButton("结束并保存")
        // Stopped must be the last state the workbench sees, after all of the lines.
        AndroidHost.until(30_000L) { workbench.state == "stopped" }
        val heard = RecorderDocuments.extractTranscript(RecordRepository(context).list().single().content)!!.lines()
        // The workbench must receive exactly the lines saved in the record, in the same order.
        assertEquals(heard, workbench.lines())
        assertEquals(sentences.take(heard.size), heard)
    }

    @Test
    fun openingTheAppMarksAnUnfinishedStoredSessionInterrupted() {
        // Leaves a session that was begun but never ended in the store before launch.
        RemoteTranscriptStore(context).begin("会议")
        launchUnlocked()
        AndroidHost.until { RemoteTranscriptStore(context).latest()?.getString("state") == "interrupted" }
    }
}
