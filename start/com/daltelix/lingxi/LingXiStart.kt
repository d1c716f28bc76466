/*
 * The start: runs LingXi under Robolectric as a phone would, with the stand-ins up (speech service,
 * model service and workbench on this machine, AndroidKeyStore, microphone, document providers) and
 * the host's part played by AndroidHost. It opens MainActivity, sets the admin password as a first
 * user does, and writes a screenshot of each screen it shows to target/screenshots/.
 * Run with: mvn -B test -Pstart   (-Dlingxi.password=... sets the password it uses)
 */
package com.daltelix.lingxi

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.daltelix.lingxi.stubs.AndroidHost
import com.daltelix.lingxi.stubs.StandInServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LingXiStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandInServer.start()
        StandInServer.speech.say(File("stubs/speech/session.txt"))
        AndroidHost.install()
        println("Model relay stand-in: URL ${StandInServer.origin}/v1, API Key ${StandInServer.model.apiKey}")
        println("Workbench stand-in pairing: ${StandInServer.workbench.pairingJson(StandInServer.origin)}")
        val password = System.getProperty("lingxi.password", "lingxi2026")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { println("Screenshot: " + AndroidHost.screenshot(it, "1-admin-password")) }
            compose.onNode(hasSetTextAction() and hasText("管理员密码")).performTextInput(password)
            compose.onNode(hasSetTextAction() and hasText("再次输入管理员密码")).performTextInput(password)
            compose.onNodeWithText("设置密码并进入").performClick()
            compose.onNodeWithText("开始").assertExists()
            scenario.onActivity { println("Screenshot: " + AndroidHost.screenshot(it, "2-home")) }
        }
        AndroidHost.shutdown()
    }
}
