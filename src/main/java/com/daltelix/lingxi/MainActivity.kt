/*
 * Hosts the Compose UI and hands `LingXiApp` a permission entry point that requests overlay access
 * first when needed, then microphone and notification permissions. The success and denial
 * callbacks are kept in fields until a system result arrives, and each is cleared after one
 * outcome. The start and stop callbacks track which instance is visible in a shared companion
 * field and report visibility changes to `RecordingService`. They also call `prepareForAppOpen`
 * again when the app returns from the background.
 */
package com.daltelix.lingxi

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Pending callbacks for one permission request, set by `requestAudioPermission` and nulled
     * once an outcome is delivered, so a late result cannot fire an older request's callback.
     */
    private var onPermissionReady: (() -> Unit)? = null
    private var onPermissionDenied: (() -> Unit)? = null
    /**
     * Set only by a real stop, not by a configuration change, so that the next `onStart` treats
     * the return as a fresh app open.
     */
    private var wasBackgrounded = false
    private var needsAdviceOverlay = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle means recreation, such as after rotation, so `prepareForAppOpen` runs
        // only on a genuine first creation.
        if (savedInstanceState == null) {
            RecordingService.prepareForAppOpen(this)
        }
        RecordingService.ensureNotificationChannels(this)
        setContent {
            MaterialTheme(colorScheme = lightColorScheme()) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    LingXiApp(this@MainActivity::requestAudioPermission)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Any exception from `acquire` is swallowed, and the matching `release` in `onStop` uses
        // the same "screen" tag.
        runCatching { RemoteWorkbench.acquire(this, "screen") }
        if (wasBackgrounded) {
            RecordingService.prepareForAppOpen(this)
            wasBackgrounded = false
        }
        visibleActivity = this
        RecordingService.updateAppVisibility(true)
    }

    override fun onStop() {
        // A rotation stops and restarts the activity; skipping here keeps visibility reported as
        // true across the swap.
        if (!isChangingConfigurations) {
            wasBackgrounded = true
            // The identity check stops an instance that is no longer current from clearing
            // visibility that another instance already claimed.
            if (visibleActivity === this) {
                visibleActivity = null
                RecordingService.updateAppVisibility(false)
            }
        }
        runCatching { RemoteWorkbench.release("screen") }
        super.onStop()
    }

    private val permissionRequester: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val audioGranted = result[Manifest.permission.RECORD_AUDIO]
            ?: (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
        val notificationGranted = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // Only the microphone decides success; a denied notification permission just adds a
        // warning toast when overlay advice was requested.
        if (audioGranted) {
            onPermissionReady?.invoke()
            if (!notificationGranted && needsAdviceOverlay) {
                Toast.makeText(this, "录音已启动；开启通知权限后，后台建议才能浮出显示", Toast.LENGTH_LONG).show()
            }
        } else {
            onPermissionDenied?.invoke()
        }
        onPermissionReady = null
        onPermissionDenied = null
    }

    /**
     * The returned result code is ignored. Overlay access is re-checked directly, and runtime
     * permissions follow whether it was granted or not.
     */
    private val overlayRequester: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "未开启悬浮窗权限，将使用通知横幅显示建议", Toast.LENGTH_LONG).show()
        }
        requestRuntimePermissions()
    }

    /**
     * For example, with `requiresAdviceOverlay` true and no overlay access, the settings screen
     * opens first. When it returns, `requestRuntimePermissions` runs and eventually calls
     * `onReady` or `onDenied`.
     */
    fun requestAudioPermission(requiresAdviceOverlay: Boolean, onReady: () -> Unit, onDenied: () -> Unit) {
        onPermissionReady = onReady
        onPermissionDenied = onDenied
        needsAdviceOverlay = requiresAdviceOverlay

        if (requiresAdviceOverlay && !Settings.canDrawOverlays(this)) {
            runCatching {
                overlayRequester.launch(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")
                    )
                )
            }.onFailure {
                // Reached when `launch` throws, such as when no activity handles the settings
                // intent, so the flow continues without overlay access.
                Toast.makeText(this, "当前系统无法打开悬浮窗设置，将使用通知横幅", Toast.LENGTH_LONG).show()
                requestRuntimePermissions()
            }
            return
        }
        requestRuntimePermissions()
    }

    private fun requestRuntimePermissions() {
        val requested = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.toTypedArray()
        val audioGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        val notificationGranted = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        // When both permissions are already held, no dialog is shown. The callbacks are cleared
        // before `ready` runs, so a new request started inside it keeps its own callbacks.
        if (audioGranted && notificationGranted) {
            val ready = onPermissionReady
            onPermissionReady = null
            onPermissionDenied = null
            ready?.invoke()
        } else {
            permissionRequester.launch(requested)
        }
    }

    companion object {
        /**
         * Shared across instances and written only in `onStart` and `onStop`.
         */
        private var visibleActivity: MainActivity? = null
    }
}

// App entry: shows the storage error screen, the admin login or the unlocked app.
@Composable
fun LingXiApp(onStartRequested: (Boolean, () -> Unit, () -> Unit) -> Unit) {
    val context = LocalContext.current
    // Built once and kept across recompositions. Any exception while opening the store or reading
    // its flags makes the whole result null, so a partly read state never reaches the login
    // screen.
    val authState = remember {
        runCatching {
            val store = AppLockStore(context)
            Triple(store, store.needsPasswordSetup(), store.isUnlocked())
        }.getOrNull()
    }
    val store = authState?.first
    // Seeded once from the stored flag; after that only onUnlock changes it, and the store is not
    // read again.
    var unlocked by remember { mutableStateOf(authState?.third == true) }
    // A null store means storage failed; the error screen writes nothing.
    if (store == null) {
        AuthStorageErrorScreen()
    } else if (unlocked) {
        AuthenticatedLingXiApp(onStartRequested)
    } else {
        AdminLoginScreen(
            store = store,
            setup = authState?.second == true,
            onUnlocked = { unlocked = true }
        )
    }
}

@Composable
private fun AuthStorageErrorScreen() {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("无法读取本地安全设置", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(10.dp))
        Text("管理员登录和已有配置暂时不可用。请重启设备后重试；应用不会用空配置覆盖已有数据。")
    }
}

// Journals left by sessions that never reached finalizeRecord become recovered records; the journal
// of a session still running stays out because SessionJournal keeps it registered as active.
private fun report(context: Context): SessionRecoveryReport =
    SessionJournal.recoverAll(File(context.filesDir, "session_journals"), File(context.filesDir, "recordings"))

// Root composable of the signed-in app: keeps the session state, listens to the service broadcasts,
// shows the dialogs and switches between home, settings and the saved records.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuthenticatedLingXiApp(onStartRequested: (Boolean, () -> Unit, () -> Unit) -> Unit) {
    val context = LocalContext.current
    val screenState = remember { mutableStateOf(Screen.HOME) }
    var screen by screenState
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
    val captureStatusState = remember { mutableStateOf(RecordingService.latestStatus) }
    var captureStatus by captureStatusState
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
                        if (messages.isEmpty()) messages.add(SessionAdviceItem(message, adviceGenerationMode, System.currentTimeMillis()))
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
                        chatDraft = RecordingService.latestChatDraft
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
                        activeBrief = RecordingService.currentBrief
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
    if (showBriefDialog) {
        SessionBriefDialog(
            scene = scene,
            brief = if (editBrief) activeBrief else SessionBrief(),
            editing = editBrief,
            onDismiss = { showBriefDialog = false },
            onStart = { confirmedScene, confirmedBrief ->
                showBriefDialog = false
                if (editBrief) captureStatus = RecordingService.updateBrief(context, confirmedBrief) ?: return@SessionBriefDialog
                else {
                    // Scene and brief are stored before starting so the home screen picks the
                    // matching layout for the new session.
                    scene = confirmedScene
                    activeBrief = confirmedBrief
                    beginRecording(onStartRequested, context, captureStatusState, screenState, confirmedScene, confirmedBrief)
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
            initial = selectedTemplate,
            initialFormat = initialFormat,
            onDismiss = { pendingTemplateRecord = null },
            onStart = { template, customInstruction, outputFormat ->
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
                Screen.HOME -> HomeTopBar(recording, paused, processing, status = if (recording && !paused && liveStatus.warning) "转写异常：${liveStatus.title}" else captureStatus, onPrimary = {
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
                    isListening = recording,
                    compactCard = recording && !paused && !processing,
                    onToggleListening = {
                        editBrief = true
                        showBriefDialog = true
                    },
                    adviceItems = messages,
                    historyText = adviceStatus,
                    assistantText = adviceGenerationMode,
                    errorText = chatDraft,
                    brief = activeBrief,
                    messages = chatMessages,
                    textInput = chatStatus,
                    statusText = liveText,
                    onSendPrompt = { question ->
                        chatStatus = "正在回答"
                        if (RecordingService.ask(context, question) != null) chatStatus = "发送失败"
                    },
                ) else RecorderScreen(
                    modifier = Modifier.padding(padding),
                    isRecording = recording,
                    saving = processing,
                    statusText = captureStatus,
                    transcript = liveText,
                    hasTranscript = latestRecordName != null,
                    summaryBusy = summaryInProgress,
                    summaryHint = summaryState,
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
                    onCancel = { RecordingSummaryService.cancel(context)?.let { summaryState = it } },
                )
            }
            // The settings callback opens the saved records list.
            Screen.SETTINGS -> SettingsScreen(modifier = Modifier.padding(padding)) { screen = Screen.RECORDS }
            // The list and the detail view share one screen. A record name is passed only in
            // detail mode.
            Screen.RECORDS, Screen.RECORD_DETAIL -> SessionLibraryScreen(
                modifier = Modifier.padding(padding),
                refreshKey = recordsVersion,
                initialRecordName = if (screen == Screen.RECORD_DETAIL) selectedRecord?.file?.name else null,
                summaryBusy = summaryInProgress,
                summaryStatus = summaryState,
                onGenerate = { pendingTemplateRecord = it },
                onCancelSummary = { RecordingSummaryService.cancel(context)?.let { summaryState = it } },
            ) { screen = Screen.HOME }
        }
    }
}

// Status dot whose colour and accessibility description follow keywords in the status text.
@Composable
internal fun StatusIndicator(
    active: Boolean,
    status: String,
) {
    val safeStatus = status.trim()
    val problemTokens = listOf("异常", "无法", "失败", "错误", "中断", "未授权", "没有权限")
    val workingTokens = listOf("正在连接", "正在分析", "正在结束", "正在整理", "正在保存", "准备")
    val readyTokens = listOf("已连接", "已启用", "已保存", "录音中", "正在录音")

    // First match wins: a status containing "暂停" is always amber, even if it also names a failure;
    // problems then outrank work in progress, which outranks active and ready.
    val color = when {
        safeStatus.contains("暂停") -> Color(0xFFB7791F)
        // Matching is by substring, so "已连接但录音失败" shows the error colour rather than green.
        problemTokens.any(safeStatus::contains) -> MaterialTheme.colorScheme.error
        workingTokens.any(safeStatus::contains) -> MaterialTheme.colorScheme.tertiary
        active -> Color(0xFF2E7D32)
        readyTokens.any(safeStatus::contains) -> Color(0xFF2E7D32)
        else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
    }
    // The label has no pause rule, so a paused status is described by whichever later rule its
    // text matches.
    val label = when {
        problemTokens.any(safeStatus::contains) -> "连接或运行异常：$safeStatus"
        workingTokens.any(safeStatus::contains) -> "正在处理：$safeStatus"
        active -> "连接和运行正常：$safeStatus"
        readyTokens.any(safeStatus::contains) -> "连接和运行正常：$safeStatus"
        // Reached only when active is false and no token matched; the earlier trim makes a
        // whitespace-only status count as blank.
        safeStatus.isBlank() -> "当前空闲"
        else -> "当前空闲：$safeStatus"
    }
    Box(
        modifier = Modifier
            .size(10.dp)
            .background(color, CircleShape)
            .semantics {
                contentDescription = label
            },
    )
}

@Composable
fun SectionHeader(title: String, subtitle: String = "") {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
        )
        // With a subtitle the row splits 1 : 1.6, leaving the title about 38% of the width;
        // without one the title fills the row.
        if (subtitle.isNotBlank()) {
            Text(
                text = subtitle,
                modifier = Modifier.weight(1.6f),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ModelSelector(
    type: AdviceProviderType,
    apiUrl: String,
    apiKey: String,
    model: String,
    onModelChange: (String) -> Unit
) {
    val context = LocalContext.current
    val cache = remember { ModelCatalogCache(context) }
    // Type, URL and key together form the cache scope; changing any of them gives a new client and
    // resets the snapshot, loading, menu, query, feedback and the auto-fetch flag.
    val cacheScope = remember(type, apiUrl, apiKey) {
        ModelCatalogClient.cacheScope(type, apiUrl, apiKey)
    }
    val client = remember(cacheScope) { ModelCatalogClient() }
    // Set false on dispose so fetch callbacks that arrive afterwards never write state or the
    // cache; the client is closed at the same time.
    val mounted = remember(client) { AtomicBoolean(true) }
    // Seeded from the cache so a previously fetched list shows before any network call.
    val snapshot = remember(cacheScope) { mutableStateOf<ModelCatalogSnapshot?>(cache.load(cacheScope)) }
    val loadingState = remember(cacheScope) { mutableStateOf(false) }
    var loading by loadingState
    var expanded by remember(cacheScope) { mutableStateOf(false) }
    val queryState = remember(cacheScope) { mutableStateOf("") }
    var query by queryState
    val feedbackState = remember(cacheScope) { mutableStateOf("") }
    var feedback by feedbackState
    DisposableEffect(client) {
        onDispose {
            mounted.set(false)
            client.close()
        }
    }
    val models = snapshot.value?.models.orEmpty()
    val requestedState = remember(cacheScope) { mutableStateOf(false) }
    var requested by requestedState
    fun refresh() {
        // Marked before the early return, so even a press that starts no fetch stops the delayed
        // auto-fetch.
        requested = true
        // It returns at once without a key, and hands fetch its arguments in (type, URL, key) order.
        modelSelectorRefresh(apiKey, loadingState, requestedState, feedbackState, client, type, apiUrl, mounted, cache, cacheScope, snapshot, queryState)
    }
    // Fetch the catalog once after a short delay unless the user already asked for it.
    LaunchedEffect(client) {
        // Keyed to the client, so this reruns once per cache scope.
        delay(1_000)
        if (!requested && mounted.get() && apiKey.isNotBlank()) refresh()
    }
    val selected = models.firstOrNull { it.id == model }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The filter field appears only with more than 12 models; the query is cleared after each
        // successful fetch.
        if (models.size > 12) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("筛选模型") },
                placeholder = { Text("输入模型名称或ID") },
                singleLine = true
            )
        }
        ExposedDropdownMenuBox(expanded, { expanded = !expanded }) {
            OutlinedTextField(
                value = selected?.label ?: model.ifBlank { "等待获取模型列表" },
                onValueChange = {},
                readOnly = true,
                modifier = Modifier.fillMaxWidth().menuAnchor(),
                label = { Text("模型") },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                singleLine = true
            )
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier.heightIn(max = 320.dp)
            ) {
                val filtered = models.filter {
                    // A blank query keeps every entry; otherwise label or ID must contain it,
                    // ignoring case.
                    query.isBlank() ||
                        it.label.contains(query, ignoreCase = true) ||
                        it.id.contains(query, ignoreCase = true)
                }
                filtered.forEach { entry ->
                    DropdownMenuItem(
                        text = { Text(entry.label) },
                        onClick = {
                            onModelChange(entry.id)
                            expanded = false
                        }
                    )
                }
            }
        }
        OutlinedButton(
            onClick = ::refresh,
            enabled = !loading && apiKey.isNotBlank()
        ) { Text(if (loading) "获取中…" else "刷新模型列表") }
        Text(
            if (type == AdviceProviderType.DEEPSEEK) "来源：DeepSeek 官方 /models 接口"
            else "来源：当前配置服务的 /models 接口（中转服务提供）",
            style = MaterialTheme.typography.bodySmall
        )
        snapshot.value?.let { value ->
            val updatedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                .format(Date(value.updatedAt))
            Text(
                "已缓存 ${models.size} 个模型 · 上次获取成功：$updatedAt",
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (feedback.isNotBlank()) Text(feedback, style = MaterialTheme.typography.bodySmall)
        // The saved ID is kept as-is even when the catalog lacks it; only this notice flags it.
        if (model.isNotBlank() && selected == null) {
            Text("当前保存的模型ID尚未在目录中确认，请获取后从列表选择。", style = MaterialTheme.typography.bodySmall)
        }
        if (apiKey.isBlank()) {
            Text("配置当前服务的Key后自动获取模型，无需手动填写名称。", style = MaterialTheme.typography.bodySmall)
        }
        Text(
            "按服务返回的完整名称显示；括号内为调用ID。服务未提供名称时显示ID。",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// Fetches the model catalog of the current service and applies the result on the main thread,
// keeping the existing list and selection when the fetch fails.
private fun modelSelectorRefresh(
    baseUrl: String,
    loading: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    feedback: MutableState<String>,
    client: ModelCatalogClient,
    type: AdviceProviderType,
    token: String,
    mounted: AtomicBoolean,
    cache: ModelCatalogCache,
    scope: String,
    snapshot: MutableState<ModelCatalogSnapshot?>,
    query: MutableState<String>,
) {
        // Only one fetch runs at a time; a blank base URL returns without any feedback.
        if (loading.value || baseUrl.isBlank()) return
        busy.value = true
        loading.value = true
        feedback.value = "正在向当前服务获取模型目录…"
        runCatching {
            client.fetch(type, token, baseUrl) { result ->
                Handler(Looper.getMainLooper()).post {
                    // The callback can arrive after the screen has left composition, so state
                    // writes are skipped once mounted is cleared.
                    if (!mounted.get()) return@post
                    loading.value = false
                    result.onSuccess { models ->
                        val save = runCatching { cache.save(scope, models) }
                        // A failed cache save still shows the fetched list, stamped with the
                        // current time instead of the saved snapshot.
                        snapshot.value = save.getOrElse {
                            ModelCatalogSnapshot(models, System.currentTimeMillis())
                        }
                        // Clearing the filter keeps the old query from hiding entries in the new
                        // list.
                        query.value = ""
                        feedback.value = "本次接口获取成功：${models.size} 个模型，请选择后保存配置" +
                            if (save.isFailure) "（本机缓存保存失败）" else ""
                    }.onFailure { error ->
                        feedback.value = "本次获取失败：${error.message ?: ""}；已有列表和选择保留"
                    }
                }
            }
        }.onFailure {
            // This branch runs only when fetch throws before its callback is set up, so loading
            // must be reset here or later refreshes stay blocked.
            loading.value = false
            feedback.value = "本次获取失败，请检查配置后刷新；已有列表和选择保留"
        }
}

@Composable
private fun CredentialField(label: String, value: String, onValueChange: (String) -> Unit) {
    // Visibility is local, so the field starts masked each time it enters composition.
    val visibleState = remember { mutableStateOf(false) }
    var visible by visibleState
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) { CredentialVisibilityIcon(visibleState) }
        },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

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

private fun screenValue(state: MutableState<Screen>) = state.value
private fun recordingSceneValue(state: MutableState<RecordingScene?>) = state.value
private fun sessionBriefValue(state: MutableState<SessionBrief?>) = state.value
private fun flag1Value(state: MutableState<Boolean>) = state.value
private fun setFlag1Value(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun flag2Value(state: MutableState<Boolean>) = state.value
private fun setFlag2Value(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun flag3Value(state: MutableState<Boolean>) = state.value
private fun setFlag3Value(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun text1Value(state: MutableState<String>) = state.value
private fun flag4Value(state: MutableState<Boolean>) = state.value
private fun setFlag4Value(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun text2Value(state: MutableState<String>) = state.value
private fun text3Value(state: MutableState<String>) = state.value
private fun text4Value(state: MutableState<String>) = state.value
private fun text5Value(state: MutableState<String>) = state.value
private fun flag5Value(state: MutableState<Boolean>) = state.value
private fun setFlag5Value(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun flag6Value(state: MutableState<Boolean>) = state.value
private fun setFlag6Value(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun flag7Value(state: MutableState<Boolean>) = state.value
private fun setFlag7Value(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun statusValue(state: MutableState<String>) = state.value
private fun transcriptionStatusValue(state: MutableState<TranscriptionStatus?>) = state.value
private fun text6Value(state: MutableState<String>) = state.value
private fun text7Value(state: MutableState<String>) = state.value
private fun text8Value(state: MutableState<String>) = state.value
private fun text9Value(state: MutableState<String>) = state.value
private fun text10Value(state: MutableState<String>) = state.value
private fun text11Value(state: MutableState<String>) = state.value
private fun counterValue(state: MutableIntState) = state.intValue
private fun meetingRecordValue(state: MutableState<MeetingRecord?>) = state.value
private fun setStatusValue(state: MutableState<String>, value: String) { state.value = value }
private fun setScreenValue(state: MutableState<Screen>, value: Screen) { state.value = value }

// Settings that cannot be read send the user back to the settings screen; otherwise the
// microphone permission is requested before the recording service is started.
private fun beginRecording(
    requestAudioPermission: (Boolean, () -> Unit, () -> Unit) -> Unit,
    context: Context,
    statusMessage: MutableState<String>,
    screen: MutableState<Screen>,
    scene: RecordingScene,
    brief: SessionBrief,
) {
    // Any exception thrown while loading counts as unreadable settings. Only success or failure is
    // checked here.
    val config = runCatching { SettingsStore(context).load() }
    if (config.isFailure) {
        setStatusValue(statusMessage, "无法读取加密设置，请重新填写密钥")
        setScreenValue(screen, Screen.SETTINGS)
        return
    }
    // The first callback runs when the permission is granted, the second when it is refused. A
    // non-null result from RecordingService.start is shown as the status; null leaves the status
    // as it was.
    requestAudioPermission(scene.liveAdvice, {
        RecordingService.start(context, scene, brief)?.let { setStatusValue(statusMessage, it) }
    }, { setStatusValue(statusMessage, "没有麦克风权限，无法开始录音") })
}

/**
 * Top bar of the home screen. HomeTopBarContent picks a one-row or two-row layout from the width it
 * is given, and shows the end button only while a session is active.
 */
@Composable
private fun HomeTopBar(
    active: Boolean,
    paused: Boolean,
    processing: Boolean,
    status: String,
    onPrimary: () -> Unit,
    onEnd: () -> Unit,
    onSettings: () -> Unit,
) {
    val density = LocalDensity.current
    Surface(tonalElevation = 2.dp) {
        BoxWithConstraints(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 6.dp),
        ) {
            HomeTopBarContent(active, density, onSettings, status, processing, onPrimary, paused, onEnd)(this)
        }
    }
}

// Selector button with an anchored dropdown menu that lists every recording scene and
// reports the chosen one; the menu is as wide as the measured anchor.
@Composable
internal fun SceneSelector(
    scene: RecordingScene,
    enabled: Boolean,
    modifier: Modifier,
    onSelect: (RecordingScene) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // This holds the anchor width in pixels and stays 0 until the first size change. The menu
    // width is converted with the current density, so 360 px at density 2 gives 180 dp.
    var anchorPixels by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    Box(
        modifier = modifier.onSizeChanged { anchorPixels = it.width },
    ) {
        OutlinedButton(
            onClick = { expanded = !expanded },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            enabled = enabled,
            contentPadding = PaddingValues(horizontal = 4.dp),
        ) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The 18 dp side padding keeps the centred, single-line label clear of the
                // trailing icon, which is drawn over the label's right end.
                Text(
                    text = scene.label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The icon is overlaid rather than placed in a row, so the label centres across
                // the full button width.
                Box(modifier = Modifier.align(Alignment.CenterEnd)) {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                }
            }
        }
        // The menu shows only while enabled. Disabling the selector while the menu is open hides
        // it but leaves expanded true, so it reopens if the selector is enabled again.
        DropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false },
            modifier = Modifier.requiredWidth(with(density) { anchorPixels.toDp() }),
        ) {
            // Items follow the declaration order of RecordingScene.
            RecordingScene.entries.forEach { item ->
                DropdownMenuItem(
                    text = { SceneSelectorItemText(scene = item) },
                    onClick = {
                        onSelect(item)
                        expanded = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 4.dp),
                )
            }
        }
    }
}

@Composable
private fun SceneSelectorItemText(scene: RecordingScene) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = scene.label,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// State accessors used by the scene selector.
private fun readIndex(state: MutableIntState): Int = state.intValue

@Composable
private fun RecorderScreen(
    modifier: Modifier,
    isRecording: Boolean,
    saving: Boolean,
    statusText: String,
    transcript: String,
    hasTranscript: Boolean,
    summaryBusy: Boolean,
    summaryHint: String,
    onSummary: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Pause is checked only while recording, so a pause flag left over after stopping still
        // shows the idle title.
        Text(
            if (isRecording && RecordingService.isPaused) "已暂停" else if (isRecording) "录音中" else "录音笔",
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            if (statusText.isBlank()) "准备开始" else statusText,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text("先保存完整转写，需要时再选择模板生成总结。", style = MaterialTheme.typography.bodySmall)
        SectionHeader("转写")
        // weight(1f) gives the transcript card all leftover height, keeping the controls below it
        // on screen.
        Card(
            modifier = Modifier.fillMaxWidth().weight(1f),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // The transcript text is the version key, so every change to it counts as new content
            // to follow.
            AutoFollowHistory(
                contentVersion = transcript,
                modifier = Modifier.fillMaxSize(),
                content = { Text(transcript) },
            )
        }

        // Summary is offered only when recording and saving are both done and a transcript exists.
        // While busy the button is disabled, so a second request cannot start.
        if (!isRecording && !saving && hasTranscript) {
            Button(onClick = onSummary, modifier = Modifier.fillMaxWidth(), enabled = !summaryBusy) {
                Text(if (summaryBusy) "正在生成总结…" else "生成总结")
            }
        }
        if (summaryHint.isNotBlank()) {
            Text(summaryHint, style = MaterialTheme.typography.bodySmall)
        }
        // Cancel appears only while a summary is running.
        if (summaryBusy) {
            TextButton(onClick = onCancel) { Text("停止总结") }
        }
    }
}

// Dialog for picking a summary template, an output format and optional focus text before generating a summary.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RecordingTemplateDialog(
    initial: RecordingSummaryTemplate,
    initialFormat: SummaryOutputFormat,
    onDismiss: () -> Unit,
    onStart: (RecordingSummaryTemplate, String, SummaryOutputFormat) -> Unit
) {
    // Selections are kept as ids and turned back into entries through fromId on each
    // recomposition. The initial values are read only on first composition, so later changes to
    // initial or initialFormat do not reset a choice already made.
    val selectedIdState = rememberSaveable { mutableStateOf(initial.id) }
    var selectedId by selectedIdState
    var focusText by rememberSaveable { mutableStateOf("") }
    // The menu open flags use plain remember, so after the activity is recreated both menus come
    // back closed while the chosen template, format and focus text are restored.
    val expandedState = remember { mutableStateOf(false) }
    var expanded by expandedState
    val formatIdState = rememberSaveable { mutableStateOf(initialFormat.id) }
    var formatId by formatIdState
    val formatExpandedState = remember { mutableStateOf(false) }
    var formatExpanded by formatExpandedState
    // The description shown under the template menu uses this value, so picking a new template
    // updates it on the same recomposition.
    val selected = RecordingSummaryTemplate.fromId(selectedId)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                onStart(RecordingSummaryTemplate.fromId(selectedId), focusText, SummaryOutputFormat.fromId(formatId))
            }) { Text("生成") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("生成模板") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("从原始转写生成独立总结，可换模板再次生成。", style = MaterialTheme.typography.bodySmall)
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded }
                ) {
                    with(RecordingTemplateFieldContent(selected, expandedState, selectedIdState)) { Content() }
                }
                Text(selected.description, style = MaterialTheme.typography.bodySmall)
                ExposedDropdownMenuBox(
                    expanded = formatExpanded,
                    onExpandedChange = { formatExpanded = !formatExpanded }
                ) {
                    FormatDropdownMenuBoxContent(formatIdState, formatExpandedState)
                }
                // Input is cut to its first 1200 characters, so pasting 1500 keeps 1200 and the
                // counter reads 1200/1200. An empty field is passed to onStart as an empty string.
                OutlinedTextField(
                    value = focusText,
                    onValueChange = { focusText = it.take(RecordingSummaryRequest.MAX_FOCUS_CHARS) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("重点内容") },
                    placeholder = { Text("例如：待办、决策、背景、风险。留空则按模板默认。") },
                    supportingText = { Text("${focusText.length}/${RecordingSummaryRequest.MAX_FOCUS_CHARS}") },
                    minLines = 3
                )
            }
        }
    )
}

/**
 * Writes expanded as the new state value.
 */
internal fun setTemplateMenuExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

@Composable
private fun SessionBriefDialog(
    scene: RecordingScene,
    brief: SessionBrief = SessionBrief(),
    editing: Boolean = false,
    onDismiss: () -> Unit,
    onStart: (RecordingScene, SessionBrief) -> Unit
) {
    // remember has no keys, so these fields take scene and brief only on first composition; later
    // argument changes never reach an open dialog.
    val selectedScene = remember { mutableStateOf(scene) }
    val topic = remember { mutableStateOf(brief.topic) }
    val purpose = remember { mutableStateOf(brief.purpose) }
    val desiredOutcome = remember { mutableStateOf(brief.desiredOutcome) }
    val peopleAndLimits = remember { mutableStateOf(brief.peopleAndLimits) }
    val background = remember { mutableStateOf(brief.background) }
    val adviceDirection = remember { mutableStateOf(brief.adviceDirection) }
    AlertDialog(
        onDismissRequest = onDismiss, confirmButton = {
            TextButton(onClick = {
                // Scenes without live advice start with an empty brief.
                val enteredBrief = if (selectedSceneValue(selectedScene).liveAdvice) {
                    // Every field comes from its state at click time, including text typed before
                    // switching scenes.
                    SessionBrief(
                        topic = briefTextValue(topic),
                        purpose = briefTextValue(purpose),
                        desiredOutcome = briefTextValue(desiredOutcome),
                        peopleAndLimits = briefTextValue(peopleAndLimits),
                        background = briefTextValue(background),
                        adviceDirection = briefTextValue(adviceDirection)
                    ).normalized()
                } else SessionBrief()
                onStart(selectedSceneValue(selectedScene), enteredBrief)
            }) { SessionBriefButtonText(editing) }
        }, dismissButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The skip button starts a live-advice scene with an empty brief, whatever was
                // typed, and it is never offered while editing.
                if (!editing && selectedSceneValue(selectedScene).liveAdvice) TextButton(onClick = {
                    onStart(selectedSceneValue(selectedScene), SessionBrief())
                }) { SkipAndStartLabel.content(this) }
                // Cancel passes nothing back, so edits in progress are dropped.
                TextButton(onClick = onDismiss) { BriefDialogCancelLabel.content(this) }
            }
        }, title = { Text(if (editing) "补充背景与目标" else "开始录音") }, text = {
            SessionBriefDialogBody(
                editing = editing,
                selectedScene = selectedScene,
                topic = topic,
                background = background,
                purpose = purpose,
                outcome = desiredOutcome,
                direction = adviceDirection,
                people = peopleAndLimits
            ).Content()
        })
}

/**
 * Reading through this helper inside a click lambda gets the value at click time, so onStart
 * receives the scene picked in the dialog, not the scene argument.
 */
internal fun selectedSceneValue(state: MutableState<RecordingScene>): RecordingScene {
    return state.value
}

internal fun briefTextValue(state: MutableState<String>): String {
    return state.value
}

// Scrollable column that keeps itself scrolled to the bottom while the user follows the latest content.
@Composable
fun AutoFollowHistory(
    contentVersion: Any,
    modifier: Modifier = Modifier,
    contentPadding: Int = 10,
    content: @Composable () -> Unit,
) {
    val scrollState = rememberScrollState()
    // Starts true so the first content opens scrolled to the bottom.
    var followLatest by remember { mutableStateOf(true) }

    LaunchedEffect(scrollState) {
        snapshotFlow {
            Triple(scrollState.isScrollInProgress, scrollState.value, scrollState.maxValue)
        }.collectLatest { (isScrolling, value, maxValue) ->
            val distanceToBottom = maxValue - value
            // While a drag or fling is in progress, following stays on only within 24 px of the
            // bottom. Once scrolling stops, landing within 120 px turns it back on. Content growth
            // alone never turns following off.
            if (isScrolling) {
                followLatest = distanceToBottom <= 24
            } else if (distanceToBottom <= 120) {
                followLatest = true
            }
        }
    }

    LaunchedEffect(contentVersion) {
        // If the user has scrolled away, new content leaves the position alone.
        if (!followLatest) return@LaunchedEffect
        // Wait one frame so maxValue reflects the new content before scrolling.
        withFrameNanos { }
        scrollState.scrollTo(scrollState.maxValue)
    }

    Column(
        modifier = modifier
            .verticalScroll(scrollState)
            .padding(contentPadding.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

@Composable
private fun HomeScreen(
    modifier: Modifier,
    isListening: Boolean,
    compactCard: Boolean,
    onToggleListening: () -> Unit,
    adviceItems: List<SessionAdviceItem>,
    historyText: String,
    assistantText: String,
    statusText: String,
    messages: List<ChatMessage>,
    textInput: String,
    errorText: String,
    brief: SessionBrief,
    onSendPrompt: (String) -> Unit,
) {
    // Arguments are positional, so their order must match ResizableLivePanels' parameters rather
    // than HomeScreen's own order (compactCard and onToggleListening sit later).
    ResizableLivePanels(
        modifier,
        isListening,
        adviceItems,
        historyText,
        assistantText,
        statusText,
        messages,
        textInput,
        errorText,
        brief,
        compactCard,
        onToggleListening,
        onSendPrompt,
    )
}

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
    val credentialsState = remember { mutableStateOf(loaded.getOrNull()?.second ?: XfyunCredentials()) }
    var credentials by credentialsState
    val savedState = remember {
        mutableStateOf(
            if (loaded.isFailure) {
                "无法读取加密设置，请重启设备后重试；现有配置未被删除或覆盖"
            } else {
                ""
            },
        )
    }
    var saved by savedState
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
    val currentPasswordState = rememberSaveable { mutableStateOf("") }
    var currentPassword by currentPasswordState
    val newPasswordState = rememberSaveable { mutableStateOf("") }
    var newPassword by newPasswordState
    val confirmPasswordState = rememberSaveable { mutableStateOf("") }
    var confirmPassword by confirmPasswordState
    val passwordSavedState = rememberSaveable { mutableStateOf("") }
    var passwordSaved by passwordSavedState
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
                    // The label is shown; its wire value is stored as compatibleReasoningEffort.
                    listOf("高" to "high", "中" to "medium", "低" to "low").forEach { (label, effort) ->
                        DropdownMenuItem(
                            text = { Text(label) },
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
                saveCredentials(store, this, savedState, credentialsState)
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
                        currentAdminPassword = currentPasswordState,
                        newAdminPassword = newPasswordState,
                        confirmAdminPassword = confirmPasswordState,
                        adminPasswordMessage = passwordSavedState,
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

private fun writeSavedMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeCurrentPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeNewPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeConfirmPassword(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeAdminPasswordMessage(state: MutableState<String>, value: String) {
    state.value = value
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
