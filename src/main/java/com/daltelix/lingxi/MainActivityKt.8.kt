package com.daltelix.lingxi

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsScreen(
    modifier: Modifier,
    onRecords: () -> Unit,
) {
    val context = LocalContext.current
    // Opening the store and loading the credentials fail together; the page still shows with defaults.
    val loaded = remember {
        // Store creation and the credential read share one runCatching, so a failure in either
        // leaves both the store and the loaded credentials unavailable.
        runCatching {
            val settingsStore = SettingsStore(context)
            settingsStore to settingsStore.load()
        }
    }
    // A null store turns the Save button into a no-op, so defaults shown after a failed read are
    // never written over the existing configuration.
    val store = loaded.getOrNull()?.first
    // A failure here hides the password fields and shows an error in their place; the rest of the
    // page still works.
    val appLockStore = remember { runCatching { AppLockStore(context) } }.getOrNull()
    val recordExportSettings = remember { RecordExportSettings(context) }
    var credentials by remember { mutableStateOf(loaded.getOrNull()?.second ?: XfyunCredentials()) }
    var saved by remember {
        mutableStateOf(
            if (loaded.isFailure) {
                "无法读取加密设置，请重启设备后重试；现有配置未被删除或覆盖"
            } else {
                ""
            },
        )
    }
    // Connection test results are delivered on the main thread.
    val test = remember {
        val mainHandler = Handler(Looper.getMainLooper())
        // The callback below writes Compose state directly, which relies on this main-thread
        // posting.
        SettingsConnectionTest({ action -> mainHandler.post { action() } })
    }
    // Closes the connection test when this screen leaves composition.
    DisposableEffect(test) { onDispose(test::close) }
    var providerExpanded by remember { mutableStateOf(false) }
    var testing by remember { mutableStateOf(false) }
    var directory by remember { mutableStateOf(recordExportSettings.load()) }
    var exportSaved by remember { mutableStateOf("") }
    // Password fields use rememberSaveable and keep their text across configuration changes. The
    // model credentials above use plain remember, so unsaved edits there are lost on recreation.
    var currentPassword by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    var passwordSaved by rememberSaveable { mutableStateOf("") }
    val directoryPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        recordExportSettings.select(uri)
            .onSuccess {
                directory = it
                exportSaved = "默认保存文件夹已设置"
            }
            .onFailure { exportSaved = "文件夹设置失败：${it.message.orEmpty()}" }
    }
    Column(
        modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        WorkbenchConnectionCard()
        OutlinedButton(onRecords, Modifier.fillMaxWidth()) {
            Text("查看记录")
        }
        Text("查看已保存的完整转写、会议记录和总结文档", style = MaterialTheme.typography.bodySmall)
        Text("AI模型", style = MaterialTheme.typography.titleMedium)
        ExposedDropdownMenuBox(
            expanded = providerExpanded,
            onExpandedChange = { providerExpanded = !providerExpanded },
        ) {
            // This field is read-only and ignores typing, so the provider changes only through the
            // menu items.
            OutlinedTextField(
                value = if (credentials.adviceProvider ==
                    AdviceProviderType.DEEPSEEK
                ) {
                    "DeepSeek 官方"
                } else {
                    "国内中转服务"
                },
                onValueChange = {},
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                readOnly = true,
                label = { Text("模型来源") },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(providerExpanded)
                },
            )
            ExposedDropdownMenu(
                expanded = providerExpanded,
                onDismissRequest = { providerExpanded = false },
            ) {
                // Every provider other than DEEPSEEK gets the relay-service label, both here and
                // in the field above.
                AdviceProviderType.entries.forEach { provider ->
                    DropdownMenuItem(
                        onClick = {
                            credentials = credentials.copy(adviceProvider = provider)
                            saved = ""
                            providerExpanded = false
                        },
                        text = {
                            Text(
                                if (provider == AdviceProviderType.DEEPSEEK) {
                                    "DeepSeek 官方"
                                } else {
                                    "国内中转服务"
                                },
                            )
                        },
                    )
                }
            }
        }
        if (credentials.adviceProvider == AdviceProviderType.DEEPSEEK) {
            Text(
                "使用 DeepSeek 官方 Chat Completions 接口生成实时建议和会议/商务记录。",
                style = MaterialTheme.typography.bodySmall,
            )
            // This provider has no URL field, so an empty string is passed in its place.
            ModelSelector(
                credentials.adviceProvider,
                "",
                credentials.deepSeekKey,
                credentials.deepSeekModel,
            ) {
                credentials = credentials.copy(deepSeekModel = it)
                // Every edit clears the status line so an earlier "已保存" is not shown for unsaved
                // values.
                saved = ""
            }
            CredentialField("DeepSeek API Key", credentials.deepSeekKey) {
                credentials = credentials.copy(deepSeekKey = it)
                saved = ""
            }
        } else {
            Text(
                "适用于支持 OpenAI Chat Completions 协议的国内中转服务。URL必须使用HTTPS。",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                credentials.compatibleUrl,
                {
                    credentials = credentials.copy(compatibleUrl = it)
                    saved = ""
                },
                Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("国内中转服务URL") },
                supportingText = { Text("需以 https:// 开头") },
            )
            ModelSelector(
                credentials.adviceProvider,
                credentials.compatibleUrl,
                credentials.compatibleKey,
                credentials.compatibleModel,
            ) {
                credentials = credentials.copy(compatibleModel = it)
                saved = ""
            }
            // Remembered inside this branch, so the menu state is dropped when DeepSeek is
            // selected and starts closed when this branch returns.
            var effortExpanded by remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(effortExpanded, { effortExpanded = !effortExpanded }) {
                OutlinedTextField(
                    value = credentials.compatibleReasoningEffort,
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth().menuAnchor(),
                    readOnly = true,
                    label = { Text("推理强度") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(effortExpanded) },
                    supportingText = { Text("仅部分模型支持推理强度") },
                )
                ExposedDropdownMenu(effortExpanded, { effortExpanded = false }) {
                    // The displayed label itself is stored as compatibleReasoningEffort.
                    listOf("高", "中", "低").forEach { effort ->
                        DropdownMenuItem(
                            text = { Text(effort) },
                            onClick = {
                                credentials =
                                    credentials.copy(compatibleReasoningEffort = effort)
                                saved = ""
                                effortExpanded = false
                            },
                        )
                    }
                }
            }
            CredentialField("API Key", credentials.compatibleKey) {
                credentials = credentials.copy(compatibleKey = it)
                saved = ""
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button({
                // With no store, pressing Save leaves the failure message in place rather than
                // reporting success.
                if (store != null) {
                    store.save(credentials)
                    saved = "已保存"
                }
            }, Modifier.weight(1f)) {
                Text("保存")
            }
            Button(
                {
                    // Disabling the button while testing prevents overlapping tests; only the
                    // result callback sets it back to false.
                    testing = true
                    saved = "正在测试模型连接…"
                    // Tests the credentials currently on screen, including edits that have not
                    // been saved yet.
                    test.start(credentials) { result ->
                        testing = false
                        // Test results share the status line with the save message, so whichever
                        // finishes last is the one shown.
                        saved = result.fold(
                            onSuccess = {
                                "模型连接成功：$it"
                            },
                            onFailure = { "模型连接失败，请检查网络、服务权限及模型配置后重试" },
                        )
                    }
                },
                Modifier.weight(1f),
                enabled = !testing,
            ) {
                Text(if (testing) "测试中…" else "测试连接")
            }
        }
        if (saved.isNotBlank()) Text(saved)
        Spacer(Modifier.height(12.dp))
        Text("记录保存", style = MaterialTheme.typography.titleMedium)
        Text(
            directory?.let { "默认文件夹：${it.displayName}" }
                ?: "尚未选择默认文件夹，记录仅保存在 App 内部",
        )
        Text(
            "选择后，新生成的 Markdown 记录会先保存在 App 内部，再自动复制到该文件夹；已有记录不会自动迁移。",
            style = MaterialTheme.typography.bodySmall,
        )
        // Opens the picker at the current folder, or at the system default when none is set.
        Button({ directoryPicker.launch(directory?.uri) }, Modifier.fillMaxWidth()) {
            Text(if (directory == null) "选择默认保存文件夹" else "重新选择默认保存文件夹")
        }
        // Clearing is offered only while a folder is set, and the folder is removed from the
        // screen only if clear succeeds.
        if (directory != null) {
            TextButton(
                {
                    recordExportSettings.clear()
                        .onSuccess {
                            directory = null
                            exportSaved = "已取消自动保存；App 内部记录不受影响"
                        }
                        .onFailure { exportSaved = "取消失败：${it.message.orEmpty()}" }
                },
                Modifier.fillMaxWidth(),
            ) { Text("取消") }
        }
        if (exportSaved.isNotBlank()) Text(exportSaved, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(12.dp))
        Text("管理员密码", style = MaterialTheme.typography.titleMedium)
        Text(
            "修改密码需要输入当前密码；登录状态仍会保留在本机。",
            style = MaterialTheme.typography.bodySmall,
        )
        val adminStore = appLockStore
        if (adminStore == null) {
            Text("本地安全设置不可用，请重启设备后重试。", color = MaterialTheme.colorScheme.error)
        } else {
            CredentialField("当前管理员密码", currentPassword) {
                // Every keystroke goes through the password policy, so the text held in state can
                // differ from what was typed.
                currentPassword = AdminPasswordPolicy.sanitize(it)
                passwordSaved = ""
            }
            CredentialField("新密码", newPassword) {
                newPassword = AdminPasswordPolicy.sanitize(it)
                passwordSaved = ""
            }
            CredentialField("确认新密码", confirmPassword) {
                confirmPassword = AdminPasswordPolicy.sanitize(it)
                passwordSaved = ""
            }
            Button(
                onClick = {
                    changeAdminPassword(
                        store = adminStore,
                        currentPassword = currentPassword,
                        newPassword = newPassword,
                        confirmPassword = confirmPassword,
                        setMessage = { passwordSaved = it },
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("修改密码") }
            if (passwordSaved.isNotBlank()) {
                Text(passwordSaved, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("后台建议", style = MaterialTheme.typography.titleMedium)
        Text(
            "开启悬浮窗后，录音退到后台会显示“灵”悬浮球；单击展开固定宽度的军师建议窗，双击返回主界面。文本窗可拖动，长按顶部后可上下调节高度，并由用户手动收起。未授权时使用通知横幅兜底。",
        )
        Button({
            // Some systems have no screen for this intent. The error is shown in the status line
            // under the model section.
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
            }.onFailure {
                saved = "当前系统无法打开悬浮窗设置，请在应用权限中手动开启"
            }
        }, Modifier.fillMaxWidth()) {
            // The permission is read only when this composes. Nothing here observes it, so the
            // label can be stale after returning from settings.
            Text(if (Settings.canDrawOverlays(context)) "悬浮窗权限已开启" else "开启悬浮窗权限")
        }
        Button({
            // Creates the channels first so the channel id below exists when its settings screen
            // opens.
            RecordingService.ensureNotificationChannels(context)
            context.startActivity(
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .putExtra(
                    Settings.EXTRA_CHANNEL_ID,
                        "lingxi_advice_banner_v2",
                ),
            )
        }, Modifier.fillMaxWidth()) { Text("打开横幅通知设置") }
        Text(
            "小米/澎湃 OS：还需将省电策略设为“不限制”，开启自启动并锁定后台任务。努比亚/红魔：允许自启动和后台运行，并关闭电池优化；否则长时间录音可能被系统中断。",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
        Text("关于", style = MaterialTheme.typography.titleMedium)
        Text("灵犀 LingXi v0.9.0（versionCode 34）")
        Text("2026-11-09 更新：转写异常持续提示、后台中断提醒与同次会话恢复；军师仅在明确问题或风险时简短建议，支持无需建议和重复过滤，主动提问仍优先。", style = MaterialTheme.typography.bodySmall)
        Text("未配置当前所选模型的 API Key 时仍可转写并保存完整文本，但不会生成军师建议或录音总结。")
        Text("原始音频不保存；转写记录仅保存在本机。", style = MaterialTheme.typography.bodySmall)
    }
}
