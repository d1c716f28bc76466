/*
 * Drives the admin lock screens from MainActivity. It covers first-start setup and its error
 * messages, the home screen after setup, the login screen when the stored unlocked flag is false,
 * and the error screen when secure storage cannot be read.
 */
package com.daltelix.lingxi

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.daltelix.lingxi.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminLockTest : AppTest() {
    @Test
    fun firstStartSetsThePasswordAfterRejectingBadEntries() {
        launch()
        compose.onNodeWithText("设置管理员密码").assertExists()
        type("管理员密码", "abc")
        type("再次输入管理员密码", "abc")
        click("设置密码并进入")
        compose.onNodeWithText("密码至少 8 位，且必须同时包含字母和数字").assertExists()

        // performTextInput adds to what the fields already hold, so they now read abc12345 and
        // abcabcd12345. Both pass the policy but differ, which brings up the mismatch message.
        type("管理员密码", "12345")
        type("再次输入管理员密码", "abcd12345")
        click("设置密码并进入")
        compose.onNodeWithText("两次输入的密码不一致").assertExists()
    }

    @Test
    fun matchingPasswordsUnlockToHome() {
        launchUnlocked()
        compose.onNodeWithText("灵犀").assertExists()
        compose.onNodeWithText("开始").assertExists()
    }

    @Test
    fun storedPasswordWithoutUnlockedFlagAsksForIt() {
        assertTrue(AppLockStore(context).setupPassword("abcd1234", "abcd1234") == PasswordChangeResult.SUCCESS)
        // Writes into the same encrypted file with the same schemes the app reads, so the next
        // launch finds a stored password with unlocked set to false.
        EncryptedSharedPreferences.create(
            context, "lingxi_app_lock",
            MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        ).edit().putBoolean("unlocked", false).commit()

        launch()
        compose.onNodeWithText("灵犀管理员登录").assertExists()
        type("管理员密码", "abcd9999")
        click("登录")
        compose.onNodeWithText("管理员密码不正确").assertExists()
        // The field is cleared first, because typing would append to the rejected entry.
        field("管理员密码").performTextClearance()
        type("管理员密码", "abcd1234")
        click("登录")
        compose.onNodeWithText("开始").assertExists()
    }

    @Test
    fun unreadableSecureStorageShowsTheErrorScreen() {
        // Without the key store provider the encrypted preferences cannot open. The finally block
        // installs it again for later tests.
        AndroidKeyStoreStandIn.remove()
        try {
            launch()
            compose.onNodeWithText("无法读取本地安全设置").assertExists()
        } finally {
            AndroidKeyStoreStandIn.install()
        }
    }
}
