package com.daltelix.lingxi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Root composable of the signed-in app: keeps the session state, listens to the service broadcasts,
// shows the dialogs and switches between home, settings and the saved records.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuthenticatedLingXiApp(onStartRequested: (Boolean, () -> Unit, () -> Unit) -> Unit) {
    val context = LocalContext.current
    var screen by remember { mutableStateOf(Screen.HOME) }
    var scene by remember { mutableStateOf(RecordingService.currentScene) }
    var activeBrief by remember { mutableStateOf(RecordingService.currentBrief) }
    var showBriefDialog by remember { mutableStateOf(false) }
    var editBrief by remember { mutableStateOf(false) }
    var showEndConfirmation by remember { mutableStateOf(false) }
    // Only the pending record and the summary template and format ids survive configuration
    // changes. Everything else is reseeded from the service fields.
    var pendingTemplateRecord by rememberSaveable { mutableStateOf<String?>(null) }
    var summaryInProgress by remember { mutableStateOf(RecordingSummaryService.isRunning) }
    var summaryState by remember { mutableStateOf(RecordingSummaryService.latestStatus) }
    var latestRecordName by remember { mutableStateOf(RecordingService.latestRecorderFileName) }
    var summaryTemplateId by rememberSaveable { mutableStateOf(RecordingTemplateSettings(context).load().id) }
    var summaryFormatId by rememberSaveable { mutableStateOf(RecordingTemplateSettings(context).loadFormat().id) }
    // Derived on every recomposition so it follows summaryTemplateId after the dialog saves a new
    // one.
    val selectedTemplate = RecordingSummaryTemplate.fromId(summaryTemplateId)
    var recording by remember { mutableStateOf(RecordingService.isRunning) }
    var paused by remember { mutableStateOf(RecordingService.isPaused) }
    var processing by remember { mutableStateOf(RecordingService.isProcessing) }
    var captureStatus by remember { mutableStateOf(RecordingService.latestStatus) }
    var liveStatus by remember { mutableStateOf(RecordingService.latestTranscriptionStatus) }
    var dataSafetyMessage by remember { mutableStateOf(RecordingService.latestDataSafetyWarning) }
    val messages = remember { mutableStateListOf<SessionAdviceItem>().apply { addAll(RecordingService.adviceHistorySnapshot()) } }
    var adviceStatus by remember {
        // With restored advice history the status starts as generated rather than waiting.
        mutableStateOf(if (messages.isEmpty()) "等待现场内容" else "建议已生成")
    }
    // The last advice item's trigger reason restores the generation mode label.
    var adviceGenerationMode by remember { mutableStateOf(messages.lastOrNull()?.triggerReason.orEmpty()) }
    var chatStatus by remember { mutableStateOf(RecordingService.latestChatState) }
    var chatDraft by remember { mutableStateOf(RecordingService.latestChatDraft) }
    var liveText by remember { mutableStateOf(RecordingService.latestTranscript) }
    // Bumping this value makes SessionLibraryScreen reload its records.
    var recordsVersion by remember { mutableIntStateOf(0) }
    var selectedRecord by remember { mutableStateOf<MeetingRecord?>(null) }
    val chatMessages = remember { mutableStateListOf<ChatMessage>().apply { addAll(RecordingService.chatHistorySnapshot()) } }
    LaunchedEffect(Unit) {
        val recovery = try {
            withContext(Dispatchers.IO) { report(context) }
        } catch (e: CancellationException) {
            // Cancellation has to be rethrown. Otherwise leaving the composition mid-scan would be
            // caught below and reported as a recovery failure instead of stopping the effect.
            throw e
        } catch (e: Exception) {
            // Any other error counts as one failure with no files and no damaged frames. The
            // banner then shows the "恢复未完成" sentence rather than nothing.
            SessionRecoveryReport(emptyList(), 1, 0)
        }
        // Nothing is shown when recovery found no files, no failures and no damaged frames.
        if (recovery.files.isNotEmpty() || recovery.failures > 0 || recovery.damagedFrames > 0) {
            val recoveryMessage = buildString {
                if (recovery.files.isNotEmpty()) append("已找回 ${recovery.files.size} 份中断记录，可在已保存资料中查看。")
                if (recovery.failures > 0) append("部分记录恢复未完成，请检查存储空间后重新打开；保护文件保留。")
                if (recovery.damagedFrames > 0) append("检测到不完整数据，已保留可读取的内容，请核对末尾。")
            }
            dataSafetyMessage = recoveryMessage
            // This is written back to the service field that the DATA_SAFETY broadcast and the
            // initial state both read. A recreated screen then shows the same warning.
            RecordingService.latestDataSafetyWarning = dataSafetyMessage
            recordsVersion += 1
        }
    }
    // Registered once for the lifetime of this composable. Most actions carry no payload and only
    // signal that the matching RecordingService or RecordingSummaryService field should be
    // re-read.
    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "com.daltelix.lingxi.ADVICE" -> {
                        val message = intent.getStringExtra(RecordingService.EXTRA_MESSAGE).orEmpty()
                        adviceGenerationMode = intent.getStringExtra(RecordingService.EXTRA_ADVICE_SOURCE).orEmpty()
                        // Advice from the local rules source gets its own status text.
                        adviceStatus = if (adviceGenerationMode == "本机规则") "使用本机规则建议" else "建议已生成"
                        // The list is replaced with the service's full snapshot, not appended to,
                        // so repeated broadcasts never duplicate advice. The extra's text is used
                        // only when the snapshot is empty.
                        messages.clear()
                        messages.addAll(RecordingService.adviceHistorySnapshot())
                        if (messages.isEmpty()) messages.add(SessionAdviceItem(message, "建议", "刚刚", emptyList(), adviceGenerationMode))
                    }
                    "com.daltelix.lingxi.ADVICE_STATE" -> {
                        adviceStatus = intent.getStringExtra(RecordingService.EXTRA_MESSAGE).orEmpty()
                        adviceGenerationMode = intent.getStringExtra(RecordingService.EXTRA_ADVICE_SOURCE).orEmpty()
                    }
                    "com.daltelix.lingxi.DIAGNOSTICS" -> {
                        messages.clear()
                        messages.addAll(RecordingService.adviceHistorySnapshot())
                    }
                    "com.daltelix.lingxi.TRANSCRIPT" -> liveText = RecordingService.latestTranscript
                    "com.daltelix.lingxi.HEALTH" -> liveStatus = RecordingService.latestTranscriptionStatus
                    "com.daltelix.lingxi.DATA_SAFETY" -> dataSafetyMessage = RecordingService.latestDataSafetyWarning
                    "com.daltelix.lingxi.CHAT_RESPONSE" -> {
                        chatMessages.clear(); chatMessages.addAll(RecordingService.chatHistorySnapshot())
                    }
                    "com.daltelix.lingxi.CHAT_STATE" -> chatStatus = RecordingService.latestChatState
                    "com.daltelix.lingxi.SESSION_RESET" -> {
                        // SESSION_RESET and HOME_RESET clear the same state. They differ only in
                        // the idle chat status text.
                        messages.clear(); chatMessages.clear(); chatDraft = ""; liveText = ""; liveStatus = RecordingService.latestTranscriptionStatus; dataSafetyMessage = ""
                        adviceGenerationMode = ""
                        adviceStatus = "等待现场内容"; chatStatus = "对话建议会记录在会话台账"; screen = Screen.HOME; selectedRecord = null
                        pendingTemplateRecord = null; scene = RecordingService.currentScene; activeBrief = RecordingService.currentBrief
                        showBriefDialog = false
                    }
                    "com.daltelix.lingxi.HOME_RESET" -> {
                        messages.clear(); chatMessages.clear(); chatDraft = ""; liveText = ""; liveStatus = RecordingService.latestTranscriptionStatus; dataSafetyMessage = ""
                        adviceGenerationMode = ""; adviceStatus = "等待现场内容"; chatStatus = "输入问题后发送"; screen = Screen.HOME; selectedRecord = null
                        pendingTemplateRecord = null; scene = RecordingService.currentScene; activeBrief = RecordingService.currentBrief
                        showBriefDialog = false
                    }
                    "com.daltelix.lingxi.STATUS" -> captureStatus = RecordingService.latestStatus
                    "com.daltelix.lingxi.STATE" -> {
                        // All three flags and the status are re-read together so the top bar never
                        // mixes old and new state.
                        recording = RecordingService.isRunning
                        paused = RecordingService.isPaused
                        processing = RecordingService.isProcessing
                        captureStatus = RecordingService.latestStatus
                    }
                    "com.daltelix.lingxi.RECORD_SAVED" -> {
                        // A newly saved record becomes the summary target and the library is
                        // refreshed.
                        latestRecordName = RecordingService.latestRecorderFileName
                        recordsVersion += 1
                    }
                    "com.daltelix.lingxi.SUMMARY_STATE" -> {
                        summaryInProgress = RecordingSummaryService.isRunning
                        summaryState = RecordingSummaryService.latestStatus
                        // Reload the library whenever a summary reports status or has stopped
                        // running, so a finished or failed summary appears without leaving the
                        // screen.
                        if (summaryState.isNotBlank() || !summaryInProgress) recordsVersion += 1
                    }
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction("com.daltelix.lingxi.ADVICE"); addAction("com.daltelix.lingxi.ADVICE_STATE"); addAction("com.daltelix.lingxi.DIAGNOSTICS")
            addAction("com.daltelix.lingxi.TRANSCRIPT"); addAction("com.daltelix.lingxi.HEALTH"); addAction("com.daltelix.lingxi.DATA_SAFETY")
            addAction("com.daltelix.lingxi.CHAT_RESPONSE"); addAction("com.daltelix.lingxi.CHAT_STATE"); addAction("com.daltelix.lingxi.SESSION_RESET")
            addAction("com.daltelix.lingxi.HOME_RESET"); addAction("com.daltelix.lingxi.STATUS")
            addAction("com.daltelix.lingxi.STATE"); addAction("com.daltelix.lingxi.RECORD_SAVED")
            addAction("com.daltelix.lingxi.SUMMARY_STATE")
        }
        // Not exported, so other apps cannot deliver these actions to this receiver.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // Unregistering here pairs with the single registration above. Without it each re-entry
        // would leak a receiver.
        onDispose { context.unregisterReceiver(receiver) }
    }
    if (screen != Screen.HOME) {
        // Detail goes back to the list, and settings and the list go back to home. The HOME branch
        // is unreachable here but keeps the when exhaustive.
        BackHandler { screen = when (screen) { Screen.RECORD_DETAIL -> Screen.RECORDS; Screen.SETTINGS, Screen.RECORDS -> Screen.HOME; Screen.HOME -> Screen.HOME } }
    }
    // onStartRequested receives the scene's liveAdvice flag, the action to run if starting may
    // proceed, and a fallback that restores the service status.
    fun beginRecording(selectedScene: RecordingScene, brief: SessionBrief) {
        onStartRequested(
            selectedScene.liveAdvice,
            {
                // A non-null result from start replaces the status line.
                RecordingService.start(context, selectedScene, brief)?.let { captureStatus = it }
                screen = Screen.HOME
            },
            { captureStatus = RecordingService.latestStatus },
        )
    }
    if (showBriefDialog) {
        SessionBriefDialog(
            selectedScene = scene,
            initialBrief = if (editBrief) activeBrief else SessionBrief(),
            editing = editBrief,
            onDismiss = { showBriefDialog = false },
            onConfirm = { confirmedScene, confirmedBrief ->
                showBriefDialog = false
                if (editBrief) captureStatus = RecordingService.updateBrief(context, confirmedBrief) ?: return@SessionBriefDialog
                else {
                    // Scene and brief are stored before starting so the home screen picks the
                    // matching layout for the new session.
                    scene = confirmedScene
                    activeBrief = confirmedBrief
                    beginRecording(confirmedScene, confirmedBrief)
                }
            },
        )
    }
    if (showEndConfirmation) {
        AlertDialog(
            onDismissRequest = { showEndConfirmation = false },
            confirmButton = {
                TextButton(onClick = {
                    showEndConfirmation = false
                    RecordingService.stop(context)?.let { captureStatus = it }
                }) { Text("结束并保存") }
            },
            dismissButton = { TextButton(onClick = { showEndConfirmation = false }) { Text("继续录音") } },
            title = { Text("结束本轮会话？") },
            text = { Text("结束后会锁定音频并生成资料，输入会自动暂停；生成首版摘要后才会解锁。") },
        )
    }
    // The dialog stays open while a record name is pending. Confirming saves the template and
    // format as the new defaults before starting the summary.
    pendingTemplateRecord?.let { sourceName ->
        val initialFormat = SummaryOutputFormat.fromId(summaryFormatId)
        RecordingTemplateDialog(
            initialTemplate = selectedTemplate,
            initialFormat = initialFormat,
            onDismiss = { pendingTemplateRecord = null },
            onConfirm = { template, customInstruction, outputFormat ->
                summaryTemplateId = template.id
                RecordingTemplateSettings(context).save(template)
                summaryFormatId = outputFormat.id
                RecordingTemplateSettings(context).saveFormat(outputFormat)
                pendingTemplateRecord = null
                RecordingSummaryService.start(context, sourceName, template, customInstruction, outputFormat)?.let { summaryState = it }
            },
        )
    }
    Scaffold(
        topBar = {
            Column {
                when (screen) {
                // A transcription warning replaces the capture status only while recording is
                // running and not paused. When pause or resume returns null, the previous status
                // stays.
                Screen.HOME -> HomeTopBar(recording, paused, processing, statusText = if (recording && !paused && liveStatus.warning) "转写异常：${liveStatus.title}" else captureStatus, onPrimaryAction = {
                    if (recording) captureStatus = RecordingService.run { if (paused) resume(context) else pause(context) } ?: captureStatus
                    else { editBrief = false; showBriefDialog = true }
                }, onEnd = { showEndConfirmation = true }, onSettings = { screen = Screen.SETTINGS })
                Screen.SETTINGS -> TopAppBar(
                    title = { Text(when (screen) { Screen.SETTINGS -> "设置"; else -> "" }) },
                    navigationIcon = { IconButton(onClick = { screen = Screen.HOME }) { Icon(Icons.Default.ArrowBack, "返回") } },
                )
                Screen.RECORDS, Screen.RECORD_DETAIL -> Unit
                }
                // The transcription banner is hidden while paused or processing, because its state
                // refers only to live capture.
                if (recording && !paused && !processing && (liveStatus.warning || liveStatus.recovered)) {
                    Surface(color = if (liveStatus.warning) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer) {
                        Text(
                            if (liveStatus.warning) liveStatus.title else liveStatus.sourceMessage(context),
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        )
                    }
                }
                if (dataSafetyMessage.isNotBlank()) {
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                        Text(dataSafetyMessage, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { screen = Screen.RECORDS }) { Text("已保存资料") }
                    }
                }
            }
        },
    ) { padding ->
        when (screen) {
            Screen.HOME -> {
                // The scene's liveAdvice flag chooses between the advice-and-chat screen and the
                // plain recorder.
                if (scene.liveAdvice) HomeScreen(
                    modifier = Modifier.padding(padding),
                    recording = recording,
                    canStartRecording = recording && !paused && !processing,
                    onStartAction = {
                        editBrief = true
                        showBriefDialog = true
                    },
                    messages = messages,
                    adviceStatus = adviceStatus,
                    adviceGenerationMode = adviceGenerationMode,
                    draftQuestion = chatDraft,
                    brief = activeBrief,
                    chatMessages = chatMessages,
                    chatStatus = chatStatus,
                    liveTranscript = liveText,
                    onSend = { question ->
                        chatStatus = "正在回答"
                        if (RecordingService.ask(context, question) != null) chatStatus = "发送失败"
                    },
                ) else RecorderScreen(
                    modifier = Modifier.padding(padding),
                    recording = recording,
                    processing = processing,
                    status = captureStatus,
                    liveTranscript = liveText,
                    hasSavedNote = latestRecordName != null,
                    summaryBusy = summaryInProgress,
                    summaryStatus = summaryState,
                    onSummary = {
                        val record = RecordRepository(context).list().firstOrNull { it.file.name == latestRecordName }
                        if (record == null) {
                            // The saved file is gone, so forget its name. RecorderScreen then
                            // stops offering a summary for it.
                            latestRecordName = null
                            captureStatus = "原始记录已删除，请选择其他记录"
                        } else {
                            // Opening the detail view and setting pendingTemplateRecord together
                            // shows the template dialog on top of that record.
                            selectedRecord = record
                            screen = Screen.RECORD_DETAIL
                            pendingTemplateRecord = record.file.name
                        }
                    },
                    onCancelSummary = { RecordingSummaryService.cancel(context)?.let { summaryState = it } },
                )
            }
            // The settings callback opens the saved records list.
            Screen.SETTINGS -> SettingsScreen(modifier = Modifier.padding(padding)) { screen = Screen.RECORDS }
            // The list and the detail view share one screen. A record name is passed only in
            // detail mode.
            Screen.RECORDS, Screen.RECORD_DETAIL -> SessionLibraryScreen(
                modifier = Modifier.padding(padding),
                version = recordsVersion,
                selectedRecordName = if (screen == Screen.RECORD_DETAIL) selectedRecord?.file?.name else null,
                summaryBusy = summaryInProgress,
                summaryStatus = summaryState,
                onSummary = { pendingTemplateRecord = it },
                onCancelSummary = { RecordingSummaryService.cancel(context)?.let { summaryState = it } },
            ) { screen = Screen.HOME }
        }
    }
}
