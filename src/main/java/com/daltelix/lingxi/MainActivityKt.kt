package com.daltelix.lingxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows first-time password setup when setup is true, otherwise a login form; onUnlocked runs only
 * on a SUCCESS result.
 */
@Composable
private fun AdminLoginScreen(
    store: AppLockStore,
    setup: Boolean,
    onUnlocked: () -> Unit
) {
    // Entered secrets use plain remember, so they are not written to saved instance state and are
    // lost on recreation, while the message below uses rememberSaveable and survives it.
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(if (setup) "设置管理员密码" else "灵犀管理员登录", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))
        Text(
            text = if (setup) {
                "首次使用请自行设置管理员密码，无需默认密码。设置成功后会在本机记住登录状态。"
            } else {
                "请输入管理员密码。成功后会在本机记住登录状态。"
            },
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(20.dp))
        CredentialField("管理员密码", password) {
            // Every keystroke passes through sanitize, and any edit clears the last error so it
            // never refers to stale input.
            password = AdminPasswordPolicy.sanitize(it)
            message = ""
        }
        if (setup) {
            Spacer(Modifier.height(12.dp))
            CredentialField("再次输入管理员密码", confirmation) {
                confirmation = AdminPasswordPolicy.sanitize(it)
                message = ""
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = "密码至少 8 位，使用字母和数字。",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(14.dp))
        Button(
            onClick = {
                // Setup stores a new password; otherwise the entered password unlocks the store.
                val result = runCatching {
                    if (setup) {
                        store.setupPassword(password, confirmation)
                    } else {
                        // A failed unlock maps to INVALID_CURRENT so both modes share one result
                        // handler.
                        if (store.unlock(password)) {
                            PasswordChangeResult.SUCCESS
                        } else {
                            PasswordChangeResult.INVALID_CURRENT
                        }
                    }
                }.getOrElse { PasswordChangeResult.STORAGE_FAILURE }
                when (result) {
                    PasswordChangeResult.SUCCESS -> {
                        // Both fields are cleared before onUnlocked so the secrets are not kept in
                        // state after leaving the screen.
                        password = ""
                        confirmation = ""
                        onUnlocked()
                    }

                    PasswordChangeResult.INVALID_NEW -> {
                        message = "密码至少 8 位，且必须同时包含字母和数字"
                    }

                    PasswordChangeResult.MISMATCH -> {
                        message = "两次输入的密码不一致"
                    }

                    PasswordChangeResult.INVALID_CURRENT -> {
                        message = "管理员密码不正确"
                    }

                    PasswordChangeResult.ALREADY_CONFIGURED -> {
                        message = "管理员密码已设置，请重新打开应用登录"
                    }

                    else -> {
                        message = "本地安全设置保存失败，请重试；已有数据已保留"
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = password.isNotBlank() && (!setup || confirmation.isNotBlank())
        ) { Text(if (setup) "设置密码并进入" else "登录") }
        if (message.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                message,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
