package com.daltelix.lingxi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

internal fun readCredentials(state: MutableState<XfyunCredentials>): XfyunCredentials {
    return state.value
}

private fun readSavedMessage(state: MutableState<String>): String {
    return state.value
}

internal fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOption(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeOption(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readExportDirectory(state: MutableState<ExportDirectory>): ExportDirectory {
    return state.value
}

private fun readExportPath(state: MutableState<String>): String {
    return state.value
}

private fun readCurrentPassword(state: MutableState<String>): String {
    return state.value
}

private fun readNewPassword(state: MutableState<String>): String {
    return state.value
}

private fun readConfirmPassword(state: MutableState<String>): String {
    return state.value
}

private fun readAdminPasswordMessage(state: MutableState<String>): String {
    return state.value
}

internal fun readSwitch(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeSwitch(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun saveCredentials(
    store: SettingsStore?,
    row: RowScope,
    savedMessage: MutableState<String>,
    credentials: MutableState<XfyunCredentials>
) {
    // With no store, return before saving anything; the message tells the user existing keys were
    // not deleted.
    if (store == null) {
        writeSavedMessage(savedMessage, "加密设置不可用，请重启设备后重试；现有密钥未被删除")
        return
    }
    // runCatching turns a failing save into a message instead of a crash. The stored configuration
    // is left as it was.
    val result = runCatching { store.save(readCredentials(credentials)) }
    if (result.isSuccess) writeSavedMessage(savedMessage, "模型、URL和API Key已加密保存")
    // A result is either success or failure, so exactly one of these two messages is written.
    if (result.exceptionOrNull() != null) writeSavedMessage(savedMessage, "配置保存失败，请稍后重试；未清除现有配置")
}

private fun changeAdminPassword(
    store: AppLockStore,
    currentAdminPassword: MutableState<String>,
    newAdminPassword: MutableState<String>,
    confirmAdminPassword: MutableState<String>,
    adminPasswordMessage: MutableState<String>
) {
    when (store.changePassword(
        readCurrentPassword(currentAdminPassword),
        readNewPassword(newAdminPassword),
        readConfirmPassword(confirmAdminPassword)
    )) {
        // On success all three password fields are cleared, so the entered passwords do not stay
        // in the UI state.
        PasswordChangeResult.SUCCESS -> {
            writeCurrentPassword(currentAdminPassword, "")
            writeNewPassword(newAdminPassword, "")
            writeConfirmPassword(confirmAdminPassword, "")
            writeAdminPasswordMessage(adminPasswordMessage, "管理员密码已修改")
        }
        PasswordChangeResult.INVALID_NEW -> writeAdminPasswordMessage(adminPasswordMessage, "新密码至少 8 位，且必须同时包含字母和数字")
        PasswordChangeResult.MISMATCH -> writeAdminPasswordMessage(adminPasswordMessage, "两次输入的新密码不一致")
        PasswordChangeResult.INVALID_CURRENT -> writeAdminPasswordMessage(adminPasswordMessage, "当前管理员密码不正确或保存失败")
        // Both outcomes share one message telling the user the old password is kept. The fields
        // stay filled so the user can retry.
        PasswordChangeResult.ALREADY_CONFIGURED, PasswordChangeResult.STORAGE_FAILURE ->
            writeAdminPasswordMessage(adminPasswordMessage, "密码保存失败，请重试；原密码保留")
    }
}
