/*
 * Tests the settings screen: changing the admin password through each of its outcomes, the buttons
 * that open system settings screens, and picking and clearing the default export folder. Each test
 * launches unlocked and opens settings first.
 */
package com.daltelix.lingxi

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import com.daltelix.lingxi.stubs.FolderDocumentsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : AppTest() {
    private fun openUnlockedSettings() {
        launchUnlocked()
        openSettings()
    }

    @Test
    fun adminPasswordChangeReportsEachOutcome() {
        openUnlockedSettings()
        type("当前管理员密码", "wrong1234")
        type("新密码", "newpass99")
        type("确认新密码", "newpass99")
        click("修改密码")
        // The later steps show the current password to be abcd1234, so wrong1234 must be refused.
        compose.onNodeWithText("当前管理员密码不正确或保存失败").assertExists()

        retype("当前管理员密码", "abcd1234")
        retype("确认新密码", "newpass98")
        click("修改密码")
        compose.onNodeWithText("两次输入的新密码不一致").assertExists()

        retype("确认新密码", "newpass99")
        click("修改密码")
        compose.onNodeWithText("管理员密码已修改").assertExists()
        val store = AppLockStore(context)
        // Checks the stored lock directly: the new password unlocks it and the old one no longer
        // does.
        assertTrue(store.unlock("newpass99"))
        assertFalse(store.unlock("abcd1234"))
    }

    @Test
    fun overlayAndBannerButtonsOpenTheSystemScreens() {
        openUnlockedSettings()
        click("开启悬浮窗权限")
        // Robolectric records started activities instead of showing them, so the intent is read
        // back from the application shadow.
        val overlay = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:${context.packageName}", overlay.dataString)

        click("打开横幅通知设置")
        val banner: Intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, banner.action)
        // The banner button opens the settings of a single notification channel, named by its id
        // in the extra.
        assertEquals("lingxi_advice_banner_v2", banner.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }

    @Test
    fun exportFolderIsPickedAndCleared() {
        openUnlockedSettings()
        click("选择默认保存文件夹")
        // The picker is answered with the FolderDocumentsProvider folder, whose name is then
        // shown.
        waitFor("默认文件夹：${FolderDocumentsProvider.folder.name}")
        click("取消")
        waitFor("尚未选择默认文件夹，记录仅保存在 App 内部")
        // Clearing the folder removes the saved setting, so load returns null.
        assertNull(RecordExportSettings(context).load())
    }
}
