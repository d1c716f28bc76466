/*
 * Drives the settings screen to set up a compatible relay. The model list is fetched from the
 * StandInServer model endpoint, then a model and a reasoning effort are chosen. The connection is
 * tested with a good key and a bad key, and the choices must survive a relaunch.
 */
package com.daltelix.lingxi

import androidx.compose.ui.test.onNodeWithText
import com.daltelix.lingxi.stubs.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class ModelSettingsTest : AppTest() {
    private val model = StandInServer.model

    @Before
    fun standIns() {
        // Resets the model endpoint before each test so that earlier prompts and state do not
        // carry over.
        StandInServer.start()
        model.reset()
    }

    @Test
    fun relaySettingsFetchModelsTestTheConnectionAndPersist() {
        launchUnlocked()
        openSettings()
        click("DeepSeek 官方")
        click("国内中转服务")
        type("国内中转服务URL", "${StandInServer.origin}/v1")
        type("API Key", "standin-key")
        waitFor("已缓存 2 个模型")
        click("gpt-5.6-sol")
        click("Stand-in Chat（standin-chat）")
        // The effort moves from low to 高, which SettingsStore must hold as high once saved.
        click("low")
        click("高")

        click("测试连接")
        waitFor("模型连接成功：连接成功")
        click("保存")
        compose.onNodeWithText("模型、URL和API Key已加密保存").assertExists()
        val saved = SettingsStore(context).load()
        assertEquals(AdviceProviderType.COMPATIBLE, saved.adviceProvider)
        assertEquals("standin-chat", saved.compatibleModel)
        assertEquals("high", saved.compatibleReasoningEffort)

        retype("API Key", "wrong-key")
        click("测试连接")
        waitFor("模型连接失败")

        relaunch()
        openSettings()
        compose.onNodeWithText("${StandInServer.origin}/v1").assertExists()
        compose.onNodeWithText("Stand-in Chat（standin-chat）").assertExists()
    }
}
