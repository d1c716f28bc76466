package com.daltelix.lingxi

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.daltelix.lingxi.stubs.AndroidHost
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs the app from MainActivity with the host's part installed; each test gets a fresh install. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun installHost() {
        AndroidHost.install()
    }

    @After
    fun closeApp() {
        scenario?.close()
        AndroidHost.shutdown()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** The user leaves the app for another one; the activity stops. */
    fun leaveApp() {
        scenario?.moveToState(Lifecycle.State.CREATED)
    }

    /** Ends the activity and opens the app again, as after the user left it. */
    fun relaunch() {
        scenario?.close()
        launch()
    }

    /** Home → the settings screen. */
    fun openSettings() {
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("AI模型").assertExists()
    }

    /** A new install: sets the admin password and lands on the home screen. */
    fun launchUnlocked(password: String = "abcd1234") {
        launch()
        type("管理员密码", password)
        type("再次输入管理员密码", password)
        click("设置密码并进入")
    }

    /** Scrolls the node into view where it sits in a scrolling column. */
    private fun SemanticsNodeInteraction.reach() = apply { runCatching { performScrollTo() } }

    fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    fun type(label: String, text: String) {
        field(label).reach().performTextInput(text)
    }

    fun retype(label: String, text: String) {
        field(label).reach().performTextClearance()
        field(label).performTextInput(text)
    }

    fun click(text: String) {
        compose.onNodeWithText(text).reach().performClick()
    }

    fun clickButton(text: String) {
        compose.onNode(hasText(text) and hasClickAction()).reach().performClick()
    }

    /** The button of the dialog on screen. */
    fun confirm(text: String) {
        compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    }

    /** Home → 开始 → the brief dialog with the scene picked (and the topic for a live scene) → recording. */
    fun startSession(scene: RecordingScene, topic: String = "") {
        clickButton("开始")
        // The dialog opens on the scene of the last session.
        if (scene != RecordingService.currentScene) {
            clickButton(RecordingService.currentScene.label)
            compose.onNodeWithText(scene.label).performClick()
        }
        if (topic.isNotEmpty()) type("会话主题", topic)
        clickButton("开始录音")
        AndroidHost.until { RecordingService.isRunning }
    }

    fun shows(text: String, substring: Boolean = false) = runCatching {
        compose.onNodeWithText(text, substring = substring).assertExists()
    }.isSuccess

    /** Waits, with the app and the stand-ins running, until the text is on screen. */
    fun waitFor(text: String, timeoutMs: Long = 20_000L, substring: Boolean = true) {
        try {
            AndroidHost.until(timeoutMs) {
                compose.mainClock.advanceTimeBy(20L)
                compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
            }
        } catch (missing: IllegalStateException) {
            val shown = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            throw AssertionError("\"$text\" not shown; the screen shows $shown", missing)
        }
    }
}

/** A saved session record as RecordingService writes it. */
fun writeRecord(context: Context, name: String, scene: String, lines: List<String>, topic: String = ""): java.io.File =
    java.io.File(context.filesDir, "recordings/$name").apply {
        parentFile?.mkdirs()
        writeText(
            "# 录音转写\n\n时间：2026-12-01 10:00:00\n场景：$scene\n" + (if (topic.isEmpty()) "" else "主题：$topic\n") +
                "\n## 原始转写\n\n" + lines.joinToString("\n") + "\n",
        )
    }

/** Points the app's model settings at the stand-in relay. */
fun useModelStandIn(context: Context) = SettingsStore(context).save(
    XfyunCredentials(
        adviceProvider = AdviceProviderType.COMPATIBLE, compatibleUrl = "${com.daltelix.lingxi.stubs.StandInServer.origin}/v1",
        compatibleKey = com.daltelix.lingxi.stubs.StandInServer.model.apiKey, compatibleModel = "standin-chat",
    ),
)
