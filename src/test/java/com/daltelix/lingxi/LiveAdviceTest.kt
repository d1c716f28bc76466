/*
 * UI tests for live advice in a meeting session. StandInServer plays the given lines as recognised
 * speech and answers model prompts. The tests check advice in the pane, its background delivery as
 * an overlay bubble or a notification banner, and streamed follow-up answers that can be stopped
 * and retried.
 */
package com.daltelix.lingxi

import android.app.Notification
import android.app.NotificationManager
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import com.daltelix.lingxi.stubs.AndroidHost
import com.daltelix.lingxi.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

class LiveAdviceTest : AppTest() {
    private val speech = StandInServer.speech
    private val model = StandInServer.model
    private val opening = "我们今天确认一下发布的整体安排。"
    private val question = "发布延期会不会影响客户约定的交付时间？"

    /**
     * Runs before each test so speech plays again, the model state is reset, and the app's
     * settings point at StandInServer.
     */
    @Before
    fun standIns() {
        StandInServer.start()
        speech.resume()
        model.reset()
        useModelStandIn(context)
    }

    /**
     * Advice prompts are told apart from other prompts by this JSON instruction.
     */
    private fun advicePrompts() = model.prompts.count { it.contains("严格输出一个JSON对象") }

    private fun endSession() {
        clickButton("结束")
        clickButton("结束并保存")
        AndroidHost.until { !RecordingService.isRunning }
    }

    @Test
    fun aQuestionGetsAdviceInThePaneAndItsRepeatWithinTheCooldownNone() {
        // The question is said twice, yet it produces only one advice prompt and one history
        // entry.
        speech.say(listOf(opening, question, question, "好的，那我们继续下一个议题吧。"))
        launchUnlocked()
        startSession(RecordingScene.MEETING)
        waitFor("针对“$question”")
        waitFor("好的，那我们继续下一个议题吧。")
        assertEquals(1, advicePrompts())
        assertEquals(1, RecordingService.adviceHistorySnapshot().size)
        endSession()
    }

    @Test
    fun inTheBackgroundAdviceShowsInTheOverlayBubble() {
        ShadowSettings.setCanDrawOverlays(true)
        speech.say(listOf(opening, question))
        launchUnlocked()
        startSession(RecordingScene.MEETING)
        // Stopping the activity sends advice outside the app.
        leaveApp()
        AndroidHost.until { bubbleShown() }
        assertTrue(RecordingService.adviceHistorySnapshot().single().text.contains(question))
    }

    @Test
    fun withoutOverlayPermissionBackgroundAdviceIsABanner() {
        speech.say(listOf(opening, question))
        launchUnlocked()
        startSession(RecordingScene.MEETING)
        leaveApp()
        AndroidHost.until { banners().isNotEmpty() }
        assertTrue(banners().single().extras.getString(Notification.EXTRA_TEXT)!!.contains(question))
        // Without overlay permission, no bubble view is added.
        assertFalse(bubbleShown())
    }

    @Test
    fun aQuestionGetsAStreamedAnswerThatCanBeStoppedAndAskedAgain() {
        speech.say(listOf(opening))
        launchUnlocked()
        startSession(RecordingScene.MEETING)
        waitFor(opening)
        ask("发布会放在哪天比较合适")
        waitFor("关于“发布会放在哪天比较合适”：现场最近提到“$opening”")
        waitFor("回答完成")

        // At 8 bytes per 50 ms the answer streams slowly enough for 取消 to land mid-output. Setting
        // 4096 restores fast output before 重试.
        model.streamBytesPer50Ms = 8
        ask("要不要先发布基础版本")
        waitFor("正在输出")
        clickButton("取消")
        waitFor("已停止回答")
        model.streamBytesPer50Ms = 4096
        clickButton("重试")
        waitFor("关于“要不要先发布基础版本”")
        waitFor("回答完成")
        // After being stopped and retried, the second question still adds just one user turn and
        // one answer turn.
        assertEquals(listOf("我", "军师", "我", "军师"), RecordingService.chatHistorySnapshot().map { it.role })
        endSession()
    }

    private fun ask(question: String) {
        compose.onNode(hasSetTextAction() and hasText("输入追问")).performTextInput(question)
        clickButton("↑")
    }

    /**
     * The bubble is found as a TextView reading 灵 among the window manager's views.
     */
    private fun bubbleShown() = (Shadow.extract(context.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
        .any { (it as? TextView)?.text == "灵" }

    /**
     * Banners are told apart from other notifications by their channel id.
     */
    private fun banners() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == "lingxi_advice_banner_v2" }
}
