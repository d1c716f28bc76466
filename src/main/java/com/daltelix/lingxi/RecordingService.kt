/*
 * Runs one live session as a foreground service. It captures the microphone in 40 ms frames, streams
 * them to the speech service over the IAT WebSocket protocol (one connection per utterance), keeps the
 * cleaned transcript, and in live scenes asks the model for advice and answers. Everything is
 * journalled, and on end the session is saved as a Markdown record in files/recordings. Like
 * RecordingSummaryService, the UI reads the companion's volatile fields and re-reads them when a
 * package-local broadcast arrives, and commands reach the running instance as service intents. State
 * changes run on the main looper; journal and file work runs in order on one worker thread.
 */
package com.daltelix.lingxi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * Each instance runs at most one session, guarded by started. The companion's service field points
 * at the live instance, so static calls such as updateAppVisibility can reach it.
 */
class RecordingService : Service() {

    /**
     * WebSocket callbacks, audio-thread results and model callbacks are all posted here, so the
     * session fields are only changed on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /** Journal appends and the final record run here, one at a time and in submission order. */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * begin, restart and resume each return a token or null. Every SpeechLink carries the token it
     * was opened under, and sendAudio asks gate.acceptsAudio(token) before each frame.
     */
    private val gate = SessionCaptureGate()
    private val health = TranscriptionHealth()
    private val conversation = SessionConversationContext()
    private val http = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).build()
    private var started = false
    /**
     * Set once, by saveRecord. After that, utteranceEnded and linkFailed drop late results, and
     * onDestroy treats the session as saved.
     */
    private var saving = false
    private var scene = RecordingScene.MEETING
    private var startedAt = Date()
    private var credentials = XfyunCredentials()
    /** Confirmed lines and the running text of the current utterance; main thread only. */
    private val finals = mutableListOf<String>()
    private var partial = ""
    @Volatile private var link: SpeechLink? = null
    /** Each audio thread reads while this still holds the number it started with. */
    @Volatile private var audioRun = 0
    /**
     * Reconnect delay after a failure: 1 s, 2 s, 4 s, 8 s, then 8 s each time. It drops back to 1
     * s when the current link ends an utterance normally.
     */
    private var reconnectDelay = 1_000L
    private var networkCallback: HealthNetworkCallback? = null
    /** Written and read on the worker thread only. */
    private var journal: SessionJournal? = null
    private var provider: AdviceProvider? = null
    private var triggers: ConversationTriggerEngine? = null
    private var scheduler: LiveAdviceScheduler? = null
    /**
     * Called with each advice lifecycle step; resumeCapture replaces it with
     * ResumeBroadcastLifecycle.
     */
    private var adviceLifecycle: (SuggestionLifecycle) -> Unit = StartBroadcastLifecycle(this)
    private var adviceReason = ""
    private var chat: LiveRequest? = null
    private var lastQuestion = ""
    private var overlay: AdviceOverlay? = null
    /**
     * Runs every second while capturing; pause, end and finishSession remove it.
     */
    private val healthTick = object : Runnable {
        override fun run() {
            publishHealth()
            // An IAT connection lasts at most 60 s: a long utterance is handed to a new one.
            link?.takeIf { now() - it.openedAt > 55_000L }?.let { old -> old.end(); renew() }
            main.postDelayed(this, 1_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Cleared in onDestroy only while it still points at this instance.
        service = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action does nothing. START_NOT_STICKY means the system does
        // not restart the service after killing it.
        when (intent?.action) {
            START -> begin()
            PAUSE -> pauseCapture()
            RESUME -> resumeCapture()
            STOP -> end()
            BRIEF -> applyBrief()
            ASK -> answer(intent.getStringExtra(QUESTION).orEmpty(), fresh = true)
            CANCEL_ANSWER -> cancelAnswer()
            RETRY_ANSWER -> answer(lastQuestion, fresh = false)
        }
        return START_NOT_STICKY
    }

    private fun begin() {
        if (started) return
        started = true
        scene = currentScene
        startedAt = Date()
        finals.clear()
        partial = ""
        // history lives in the companion and outlives the instance, so it is reset explicitly for
        // each new session.
        history.reset()
        conversation.reset()
        isRunning = true
        isPaused = false
        isProcessing = false
        latestStatus = "正在连接语音识别…"
        latestTranscript = ""
        latestChatDraft = ""
        latestChatState = ""
        latestTranscriptionStatus = TranscriptionStatus()
        latestDataSafetyWarning = ""
        RecordingSummaryService.clearCompletedStatus(this)
        try {
            // On API 26 and above, a service started with startForegroundService must call
            // startForeground promptly, so this runs before settings are loaded.
            startRecordingForeground()
        } catch (_: Exception) {
            finishSession("无法启动录音服务，请保持应用在前台重试")
            return
        }
        broadcast(SESSION_RESET)
        credentials = runCatching { SettingsStore(this).load() }.getOrElse {
            finishSession("无法读取加密设置，请重新填写密钥")
            return
        }
        // provider is only created in live scenes. While it stays null, no triggers or scheduler
        // exist, so offerAdvice, beginManual and endManual do nothing, and answer reports that the
        // model key is missing.
        if (scene.liveAdvice) provider = AdviceProviderFactory.create(credentials)
        provider?.let { model ->
            triggers = ConversationTriggerEngine(scene.label)
            scheduler = LiveAdviceScheduler(
                ElapsedRealtimeSource,
                { main.post(it) },
                model::startAdvice,
                PublishPreparingFunction(this),
                ::adviceCompleted,
            )
        }
        // The label, time and brief are read on the main thread before the journal is created on
        // the worker.
        val time = timeText(startedAt)
        val label = scene.label
        val brief = currentBrief.asText()
        // The worker runs tasks in order, so every later journal(...) task sees the result of this
        // creation. If creation fails, those appends do nothing because journal is null.
        execute {
            journal = runCatching { SessionJournal.create(File(filesDir, "session_journals"), label, time, brief) }.getOrElse {
                main.post { dataSafety("会话保护文件创建失败，中断时可能丢失文字，请尽快结束并保存") }
                null
            }
        }
        runCatching { RemoteWorkbench.begin(this, scene.label) }
        health.start(now())
        runCatching {
            val manager = getSystemService(ConnectivityManager::class.java)
            networkCallback = HealthNetworkCallback(manager, this).also(manager::registerDefaultNetworkCallback)
        }
        // When the gate refuses, no audio, link or health tick is started.
        val token = gate.begin() ?: return
        startAudio()
        link = SpeechLink(token)
        broadcastState()
        main.postDelayed(healthTick, 1_000L)
    }

    private fun startRecordingForeground() {
        ensureNotificationChannels(this)
        val notification = NotificationCompat.Builder(this, RECORDING_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("灵犀正在录音")
            .setContentText("${scene.label} · 原始音频不保存")
            .setContentIntent(openApp())
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /** 16 kHz mono 16-bit PCM in 40 ms frames; each frame counts for the health and goes to the open link. */
    private fun startAudio() {
        // The thread keeps this number and stops when stopAudio or a later startAudio moves
        // audioRun on.
        val run = ++audioRun
        thread(name = "lingxi-audio") {
            val record = runCatching {
                AudioRecord(
                    MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(FRAME_BYTES * 4, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)),
                )
            }.getOrNull()
            if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
                health.silenced(true)
                record?.release()
                return@thread
            }
            try {
                record.startRecording()
                val frame = ByteArray(FRAME_BYTES)
                while (audioRun == run) {
                    val read = record.read(frame, 0, frame.size)
                    // Zero or a negative error code: wait one frame length and read again, without
                    // a health update.
                    if (read <= 0) {
                        Thread.sleep(FRAME_MS)
                        continue
                    }
                    health.audio(now(), TranscriptionHealth.hasVoice(frame, read), FRAME_MS)
                    // copyOf(read) sends only the bytes read: a short read of 640 bytes sends 640,
                    // not the whole 1280-byte buffer, which the next read reuses.
                    link?.sendAudio(frame.copyOf(read))
                }
            } catch (_: Exception) {
                health.silenced(true)
            } finally {
                runCatching { record.stop() }
                record.release()
            }
        }
    }

    private fun stopAudio() {
        audioRun++
    }

    /** Opens the next connection under a new gate token, so audio tagged for the old one is refused. */
    private fun renew() {
        // When the gate returns null, link is left as it was.
        val token = gate.restart() ?: return
        link = SpeechLink(token)
    }

    private fun partialText(text: String) {
        val cleaned = scene.partialText(text)
        // An unchanged partial causes no health update, broadcast, journal entry or trigger check.
        if (cleaned == partial) return
        partial = cleaned
        health.text(now())
        publishTranscript()
        journal("partial", cleaned)
        runCatching { RemoteWorkbench.partial(cleaned) }
        triggers?.let { engine ->
            engine.updatePartial(cleaned, now())
            // Each new partial posts its own check after STABLE_DEBOUNCE_MS with the text it
            // carried. Advice is offered only when the engine returns a decision for that text.
            main.postDelayed({ engine.onStablePartial(cleaned, now())?.let(::offerAdvice) }, ConversationTriggerEngine.STABLE_DEBOUNCE_MS)
        }
    }

    private fun addFinal(text: String) {
        // A line that cleans to blank still clears partial and republishes, so the dropped text
        // disappears from the transcript.
        val line = scene.finalText(text)
        partial = ""
        if (line.isBlank()) {
            publishTranscript()
            return
        }
        finals += line
        health.text(now())
        publishTranscript()
        journal("final", line)
        runCatching { RemoteWorkbench.sentence(line) }
        triggers?.onFinal(line, now())?.let(::offerAdvice)
    }

    private fun utteranceEnded(from: SpeechLink, text: String) {
        if (saving) return
        addFinal(text)
        // Only the current link renews the connection. A link already replaced by healthTick,
        // pause or end only contributes its final line.
        if (from === link) {
            reconnectDelay = 1_000L
            renew()
        }
        // During end's three-second wait, the final result saves the record at once instead of
        // waiting for the timer.
        if (isProcessing) saveRecord()
    }

    /** What the failed connection had heard is kept; a new one follows after a growing delay. */
    private fun linkFailed(from: SpeechLink, heard: String) {
        if (saving) return
        addFinal(heard)
        if (isProcessing) saveRecord()
        if (from !== link) return
        link = null
        // The check skips the renewal if another path has already set a new link during the delay.
        main.postDelayed({ if (link == null) renew() }, reconnectDelay)
        reconnectDelay = minOf(reconnectDelay * 2, 8_000L)
    }

    private fun linkOpened() {
        // The status switches only on the first successful open after "connecting". Later
        // reconnections leave the status line unchanged.
        if (latestStatus != "正在录音" && gate.capturing) {
            latestStatus = "正在录音"
            broadcastState()
        }
    }

    private fun publishTranscript() {
        latestTranscript = history.replaceTranscript(finals, partial)
        broadcast(TRANSCRIPT)
    }

    private fun publishHealth() {
        val status = health.snapshot(now())
        // The tick runs every second, but a snapshot equal to the last one is neither sent
        // remotely nor broadcast.
        if (status == latestTranscriptionStatus) return
        latestTranscriptionStatus = status
        runCatching { RemoteWorkbench.health(if (status.warning) status.title else "") }
        broadcast(HEALTH)
    }

    private fun pauseCapture() {
        // Audio stops before the link ends, so the closing frame is the last one sent. Setting
        // link to null means any late final from that socket adds its line without renewing.
        val token = gate.pause() ?: return
        stopAudio()
        link?.end()
        link = null
        gate.completePause(token)
        main.removeCallbacks(healthTick)
        isPaused = true
        latestStatus = "已暂停"
        journal("state", "${clockText()} 暂停录音")
        runCatching { RemoteWorkbench.state("paused") }
        broadcastState()
    }

    private fun resumeCapture() {
        val token = gate.resume() ?: return
        isPaused = false
        latestStatus = "正在连接语音识别…"
        // After a resume, the advice lifecycle is reported through the resume variant for the rest
        // of the session.
        adviceLifecycle = ResumeBroadcastLifecycle(this)
        health.start(now())
        startAudio()
        link = SpeechLink(token)
        journal("state", "${clockText()} 继续录音")
        runCatching { RemoteWorkbench.state("capturing") }
        broadcastState()
        main.postDelayed(healthTick, 1_000L)
    }

    private fun applyBrief() {
        journal("brief", currentBrief.asText())
        journal("state", "${clockText()} 更新背景与目标")
        broadcastState()
    }

    private fun end() {
        // Ignores a second STOP, or a STOP before START. isProcessing then blocks new questions
        // and further stops.
        if (!isRunning || isProcessing) return
        gate.end()
        isProcessing = true
        isPaused = false
        latestStatus = "正在结束并保存…"
        broadcastState()
        stopAudio()
        main.removeCallbacks(healthTick)
        scheduler?.close()
        chat?.cancel()
        chat = null
        overlay?.hide()
        val current = link
        if (current == null) {
            saveRecord()
        } else {
            // The last utterance gets a few seconds to arrive as a final result.
            current.end()
            // If the last final or a failure arrives first, saveRecord runs right away because
            // isProcessing is set, and this delayed call returns on saving.
            main.postDelayed(::saveRecord, 3_000L)
        }
    }

    /** Once saving starts, the finals are the worker's to write: late results are dropped. */
    private fun saveRecord() {
        if (saving) return
        // cancel also marks the link settled, so its later onFailure reports nothing.
        link?.cancel()
        link = null
        // An unfinished utterance is kept as the last line instead of being lost.
        if (partial.isNotBlank()) addFinal(partial)
        // From here on, finals is written only by the worker: utteranceEnded and linkFailed return
        // early, so the main thread adds no more lines.
        saving = true
        execute(FinalizeRecordFunction(this))
    }

    /**
     * Runs on the worker after the session ended: writes the record in the shape SessionJournal's
     * recovery writes, completes the journal and, in a live scene with a model, saves the first
     * summary before processing ends.
     */
    fun finalizeRecord() {
        // The file name's stamp uses the device's time zone, to the second, from the session
        // start.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(startedAt)
        val directory = File(filesDir, "recordings")
        val file = runCatching {
            val name = if (scene.liveAdvice) "会议记录_${scene.label}_$stamp.md" else "录音转写_$stamp.md"
            // An unreadable directory listing counts as empty, so uniqueName only avoids names it
            // was given.
            val target = File(directory, RecordFileStorage.uniqueName(name, directory.list()?.toList().orEmpty()))
            RecordFileStorage.writeAtomically(target, recordMarkdown())
            // The journal is completed only after the record has been written atomically. If any
            // step fails, the journal stays on disk for recovery.
            journal?.complete()
            journal?.release()
            target
        }.getOrElse {
            main.post {
                dataSafety("记录保存失败，会话保护文件已保留，重新打开应用可找回")
                finishSession("记录保存失败，请检查存储空间")
            }
            return
        }
        history.markSourceSaved()
        runCatching { RemoteWorkbench.stop() }
        main.post {
            latestRecorderFileName = file.name
            broadcast(RECORD_SAVED)
        }
        val model = provider
        // With no model, or with no lines, the session ends after the raw record. A summary is
        // only requested when there is transcript text.
        if (model == null || finals.isEmpty()) {
            main.post { finishSession("已保存：${file.name}") }
            return
        }
        main.post {
            latestStatus = "已保存原始记录，正在生成首版摘要…"
            broadcastState()
        }
        model.formatMeeting(scene.label, finals.joinToString("\n")) { result ->
            execute {
                val status = result.mapCatching { summary ->
                    RecorderDocuments.writeSummary(
                        directory, RecorderDocuments.readSource(directory, file.name), RecordingSummaryTemplate.MEETING, "", summary,
                    )
                }.fold({ "已保存：${file.name}，首版摘要已生成" }, { "已保存：${file.name}；首版摘要未生成，可在已保存资料中生成总结" })
                main.post { finishSession(status) }
            }
        }
    }

    private fun recordMarkdown(): String = buildString {
        appendLine(if (scene.liveAdvice) "# 会议记录" else "# 录音转写")
        appendLine()
        appendLine("时间：${timeText(startedAt)}")
        appendLine("场景：${scene.label}")
        if (currentBrief.topic.isNotBlank()) appendLine("主题：${currentBrief.topic}")
        fun section(title: String, body: String) {
            // Blank sections are left out, but the raw transcript heading is always written, even
            // when there are no lines.
            if (body.isBlank()) return
            appendLine()
            appendLine("## $title")
            appendLine()
            appendLine(body)
        }
        section("本次背景与目标", currentBrief.asText())
        section("过程建议", history.adviceSnapshot().joinToString("\n\n") { it.text })
        section("过程问答", history.chatSnapshot().joinToString("\n\n") { "${it.role}：${it.text}" })
        appendLine()
        appendLine("## 原始转写")
        appendLine()
        finals.forEach { appendLine(it) }
    }

    private fun finishSession(status: String) {
        gate.finish()
        main.removeCallbacks(healthTick)
        isRunning = false
        isPaused = false
        isProcessing = false
        latestStatus = status
        broadcastState()
        cleanUp()
        // STOP_FOREGROUND_REMOVE also removes the ongoing recording notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun cleanUp() {
        stopAudio()
        link?.cancel()
        link = null
        scheduler?.close()
        chat?.cancel()
        runCatching { provider?.close() }
        overlay?.hide()
        networkCallback?.let { callback ->
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(callback) }
        }
        networkCallback = null
    }

    private fun offerAdvice(decision: TriggerDecision) {
        // No advice is offered while transcription health blocks it, or while capture is paused or
        // ended.
        if (latestTranscriptionStatus.blocksAdvice || !gate.capturing) return
        scheduler?.offer(
            AdviceRequest(
                scene.label, history.transcriptText(), decision.reason, decision.isPartial,
                conversationContext = conversation.snapshot().second, sessionBrief = currentBrief.asText(),
            ),
        )
    }

    fun publishPreparing(request: AdviceRequest) {
        adviceReason = request.triggerReason
        adviceLifecycle(SuggestionLifecycle.PREPARING)
    }

    fun broadcastAdviceLifecycle(update: SuggestionLifecycle) {
        broadcast(ADVICE_STATE) {
            putExtra("lifecycle", update.name)
            putExtra(EXTRA_MESSAGE, if (update == SuggestionLifecycle.PREPARING) "正在分析现场内容…" else "等待新的现场内容")
            putExtra(EXTRA_ADVICE_SOURCE, adviceReason)
        }
    }

    /** Keeps what AutoAdviceQuality accepts against the recent advice; anything else only ends the wait. */
    private fun adviceCompleted(request: AdviceRequest, result: Result<AdviceResponse>, latencyMs: Long) {
        val response = result.getOrNull()
        // The response is checked against at most the last 8 advice texts.
        if (response == null || !AutoAdviceQuality.accepts(response, history.adviceSnapshot().takeLast(8).map { it.text })) {
            // A failed request reports EXPIRED; a response that quality checks reject reports
            // DISMISSED. Neither is stored or shown.
            adviceLifecycle(if (response == null) SuggestionLifecycle.EXPIRED else SuggestionLifecycle.DISMISSED)
            return
        }
        val text = response.displayText()
        history.appendAdvice(text, request.triggerReason, System.currentTimeMillis())
        journal("advice", text)
        broadcast(ADVICE) {
            putExtra(EXTRA_MESSAGE, text)
            putExtra(EXTRA_ADVICE_SOURCE, request.triggerReason)
        }
        broadcast(DIAGNOSTICS) {
            putExtra("latency_ms", latencyMs)
            putExtra(EXTRA_ADVICE_SOURCE, request.triggerReason)
        }
        if (!appVisible) showInBackground(text)
    }

    /** The overlay bubble when the app may draw over others, otherwise a banner notification. */
    private fun showInBackground(text: String) {
        if (Settings.canDrawOverlays(this)) {
            (overlay ?: AdviceOverlay(this).also { overlay = it }).show(text)
            return
        }
        val notification = NotificationCompat.Builder(this, ADVICE_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("军师建议")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(openApp())
            .build()
        // One fixed notification ID, so each new banner replaces the previous one.
        runCatching { getSystemService(NotificationManager::class.java).notify(ADVICE_NOTIFICATION_ID, notification) }
    }

    /** Streams the model's answer into latestChatDraft; a fresh question first joins the history. */
    private fun answer(question: String, fresh: Boolean) {
        if (question.isBlank() || !isRunning || isProcessing) return
        val model = provider ?: run {
            chatState("未配置当前模型的 API Key，无法回答")
            return
        }
        // Cancelling the old request is not enough on its own. Its callbacks compare against chat,
        // so results from a replaced request are ignored.
        chat?.cancel()
        if (fresh) {
            lastQuestion = question
            conversation.addQuestion(question)
            history.appendChat("我", question)
            journal("chat", question, "我")
        }
        latestChatDraft = ""
        broadcast(CHAT_RESPONSE)
        chatState("等待模型回答")
        // Paired with endManual, which finishAnswer and cancelAnswer call.
        scheduler?.beginManual()
        val request = AdviceRequest(
            scene.label, history.transcriptText(), "用户提问", false, userQuestion = question, isManual = true,
            conversationContext = conversation.snapshot().second, sessionBrief = currentBrief.asText(),
        )
        // handle is declared first so the callbacks can compare against it. Since they only run
        // from main.post, they run after chat = handle on the main thread.
        var handle: LiveRequest? = null
        handle = model.requestChat(request, { text ->
            main.post {
                if (chat !== handle) return@post
                latestChatDraft = text
                journal("chat_partial", text)
                if (latestChatState != "正在输出") chatState("正在输出")
                broadcast(CHAT_RESPONSE)
            }
        }) { result -> main.post { if (chat === handle) finishAnswer(result) } }
        chat = handle
    }

    private fun finishAnswer(result: Result<String>) {
        chat = null
        scheduler?.endManual()
        latestChatDraft = ""
        result.onSuccess { text ->
            history.appendChat("军师", text)
            conversation.addAnswer(text)
            journal("chat", text, "军师")
            chatState("回答完成，已记录在会话台账")
        }.onFailure { error ->
            chatState(
                if ((error as? ModelServiceException)?.status == 429) "模型服务繁忙或额度受限，请稍后重试"
                else "暂时无法取得模型回答，可稍后重试",
            )
        }
        broadcast(CHAT_RESPONSE)
    }

    private fun cancelAnswer() {
        val current = chat ?: return
        chat = null
        current.cancel()
        scheduler?.endManual()
        latestChatDraft = ""
        chatState("已停止回答")
        broadcast(CHAT_RESPONSE)
    }

    private fun chatState(text: String) {
        latestChatState = text
        broadcast(CHAT_STATE) { putExtra(EXTRA_MESSAGE, text) }
    }

    private fun dataSafety(message: String) {
        latestDataSafetyWarning = message
        broadcast(DATA_SAFETY)
    }

    private fun journal(kind: String, text: String, label: String = "") {
        // The append runs on the worker after creation and earlier entries; write errors are
        // swallowed.
        execute { runCatching { journal?.append(kind, text, label) } }
    }

    private fun execute(task: () -> Unit) {
        try {
            worker.execute(task)
        } catch (_: RejectedExecutionException) {
            // The worker is shut down with the service; the task is dropped.
        }
    }

    private fun broadcastState() {
        broadcast(STATUS) { putExtra(EXTRA_MESSAGE, latestStatus) }
        broadcast(STATE) {
            putExtra("active", isRunning)
            putExtra("paused", isPaused)
            putExtra("processing", isProcessing)
            putExtra("scene", scene.label)
        }
    }

    private fun broadcast(action: String, extras: Intent.() -> Unit = {}) {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(Intent(action).setPackage(packageName).apply(extras))
    }

    /**
     * FLAG_UPDATE_CURRENT reuses request code 1 for both the recording and advice notifications;
     * SINGLE_TOP avoids stacking a second main screen.
     */
    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this, 1, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** The IAT handshake URL, signed with HMAC-SHA256 over host, date and request line. */
    private fun signedUrl(): HttpUrl {
        // The date is an English-locale GMT timestamp and is used twice, in the signed text and as
        // a query parameter, so both match.
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(credentials.apiSecret.toByteArray(), "HmacSHA256")) }
        val signature = Base64.getEncoder().encodeToString(
            mac.doFinal("host: $SPEECH_HOST\ndate: $date\nGET $SPEECH_PATH HTTP/1.1".toByteArray()),
        )
        val authorization = "api_key=\"${credentials.apiKey}\", algorithm=\"hmac-sha256\", " +
            "headers=\"host date request-line\", signature=\"$signature\""
        return HttpUrl.Builder().scheme("https").host(SPEECH_HOST).encodedPath(SPEECH_PATH)
            .addQueryParameter("authorization", Base64.getEncoder().encodeToString(authorization.toByteArray()))
            .addQueryParameter("date", date)
            .addQueryParameter("host", SPEECH_HOST)
            .build()
    }

    /**
     * One IAT connection. Frames carry status 0 (first, with the business parameters), 1 or 2 (end)
     * and base64 audio; results are merged in its own accumulator, and the server's status 2 ends the
     * utterance.
     */
    private inner class SpeechLink(private val token: Long) : WebSocketListener() {
        /**
         * healthTick compares this elapsed-realtime value with now() to decide when to hand over
         * to a new link.
         */
        val openedAt = now()
        private val results = XfyunResultAccumulator()
        @Volatile private var open = false
        @Volatile private var ended = false
        /** Set once what this connection heard has been handed on, as a final line or after a failure. */
        @Volatile private var settled = false
        /**
         * Touched only from the audio thread, so the first frame sent carries status 0 and the
         * business parameters.
         */
        private var first = true
        private val socket: WebSocket

        init {
            health.link(SpeechLinkEvent.CONNECTING, now())
            socket = http.newWebSocket(Request.Builder().url(signedUrl()).build(), this)
        }

        fun sendAudio(pcm: ByteArray) {
            // Frames captured before onOpen, after end, or under a stale token are dropped, not
            // queued.
            if (!open || ended || !gate.acceptsAudio(token)) return
            socket.send(frame(if (first) 0 else 1, pcm))
            first = false
        }

        fun end() {
            if (ended) return
            ended = true
            // A socket that never opened has nothing to close cleanly, so it is cancelled instead.
            if (open) socket.send(frame(2, ByteArray(0))) else socket.cancel()
        }

        fun cancel() {
            ended = true
            settled = true
            socket.cancel()
        }

        private fun frame(status: Int, pcm: ByteArray): String {
            val data = JSONObject().put("status", status).put("format", "audio/L16;rate=$SAMPLE_RATE")
                .put("encoding", "raw").put("audio", Base64.getEncoder().encodeToString(pcm))
            val payload = JSONObject().put("data", data)
            if (status == 0) {
                payload.put("common", JSONObject().put("app_id", credentials.appId))
                payload.put(
                    "business",
                    JSONObject().put("language", "zh_cn").put("domain", "iat").put("accent", "mandarin")
                        .put("dwa", "wpgs").put("vad_eos", 2_000),
                )
            }
            return payload.toString()
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            open = true
            health.link(SpeechLinkEvent.CONNECTED, now())
            main.post { linkOpened() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val reply = runCatching { JSONObject(text) }.getOrElse {
                health.link(SpeechLinkEvent.PARSE_ERROR, now())
                return
            }
            // A missing or non-zero code ends the link as a failure. settled is set before
            // closing, so a later onFailure does not report it twice.
            if (reply.optInt("code", -1) != 0) {
                health.link(SpeechLinkEvent.SERVICE_ERROR, now())
                ended = true
                settled = true
                webSocket.close(1000, null)
                val heard = results.snapshot()
                main.post { linkFailed(this, heard) }
                return
            }
            health.link(SpeechLinkEvent.RESPONSE, now())
            val data = reply.optJSONObject("data") ?: return
            // A message without a result slice republishes what was already accumulated.
            val heard = data.optJSONObject("result")?.let { results.apply(XfyunResultSliceParser.parse(it)) } ?: results.snapshot()
            if (data.optInt("status") == 2) {
                ended = true
                settled = true
                webSocket.close(1000, null)
                main.post { utteranceEnded(this, heard) }
            } else {
                main.post { partialText(heard) }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A link that was cancelled, or already ended by a final or error message, reports
            // nothing more.
            if (settled) return
            settled = true
            health.link(SpeechLinkEvent.DISCONNECTED, now())
            val heard = results.snapshot()
            ended = true
            main.post { linkFailed(this, heard) }
        }
    }

    override fun onDestroy() {
        // A session the system ends before it is saved stays in its journal for recovery on the next open.
        if (isRunning && !saving) {
            isRunning = false
            isPaused = false
            isProcessing = false
            latestStatus = "录音已中断，重新打开应用后可找回已转写的文字"
            broadcastState()
            runCatching { RemoteWorkbench.interrupted() }
        }
        cleanUp()
        // Drops pending posts such as the delayed saveRecord, reconnect attempts and the health
        // tick.
        main.removeCallbacksAndMessages(null)
        // Already queued tasks still run, but later execute calls are rejected and dropped.
        worker.shutdown()
        if (service === this) service = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /** The extras that the receivers read for a message and for the advice trigger. */
        const val EXTRA_MESSAGE = "text"
        const val EXTRA_ADVICE_SOURCE = "trigger_reason"
        private const val START = "start"
        private const val PAUSE = "pause"
        private const val RESUME = "resume"
        private const val STOP = "stop"
        private const val BRIEF = "brief"
        private const val ASK = "ask"
        private const val CANCEL_ANSWER = "cancel_answer"
        private const val RETRY_ANSWER = "retry_answer"
        private const val QUESTION = "question"
        private const val STATUS = "com.daltelix.lingxi.STATUS"
        private const val STATE = "com.daltelix.lingxi.STATE"
        private const val TRANSCRIPT = "com.daltelix.lingxi.TRANSCRIPT"
        private const val HEALTH = "com.daltelix.lingxi.HEALTH"
        private const val DATA_SAFETY = "com.daltelix.lingxi.DATA_SAFETY"
        private const val RECORD_SAVED = "com.daltelix.lingxi.RECORD_SAVED"
        private const val SESSION_RESET = "com.daltelix.lingxi.SESSION_RESET"
        private const val HOME_RESET = "com.daltelix.lingxi.HOME_RESET"
        private const val ADVICE = "com.daltelix.lingxi.ADVICE"
        private const val ADVICE_STATE = "com.daltelix.lingxi.ADVICE_STATE"
        private const val DIAGNOSTICS = "com.daltelix.lingxi.DIAGNOSTICS"
        private const val CHAT_RESPONSE = "com.daltelix.lingxi.CHAT_RESPONSE"
        private const val CHAT_STATE = "com.daltelix.lingxi.CHAT_STATE"
        private const val RECORDING_CHANNEL = "lingxi_recording"
        private const val ADVICE_CHANNEL = "lingxi_advice_banner_v2"
        private const val NOTIFICATION_ID = 2001
        private const val ADVICE_NOTIFICATION_ID = 2003
        private const val SPEECH_HOST = "iat-api.xfyun.cn"
        private const val SPEECH_PATH = "/v2/iat"
        private const val SAMPLE_RATE = 16_000
        private const val FRAME_MS = 40L
        /**
         * 16 samples per ms × 40 ms × 2 bytes per sample = 1280 bytes per frame.
         */
        private const val FRAME_BYTES = SAMPLE_RATE / 1_000 * FRAME_MS.toInt() * 2

        /**
         * Held in the companion, so the advice and chat history stay readable after the service
         * instance is gone.
         */
        private val history = SessionHistoryStore()
        @Volatile private var service: RecordingService? = null
        /**
         * Starts true, so advice only goes to the overlay or banner after the app reports that it
         * is hidden.
         */
        @Volatile private var appVisible = true

        /** Shared state read by the UI. Only this class writes it, but for the data-safety warning. */
        @Volatile var currentScene = RecordingScene.MEETING
            private set
        @Volatile var currentBrief = SessionBrief()
            private set
        @Volatile var isRunning = false
            private set
        @Volatile var isPaused = false
            private set
        @Volatile var isProcessing = false
            private set
        @Volatile var latestStatus = ""
            private set
        @Volatile var latestTranscript = ""
            private set
        @Volatile var latestTranscriptionStatus = TranscriptionStatus()
            private set
        @Volatile var latestDataSafetyWarning = ""
        @Volatile var latestChatState = ""
            private set
        @Volatile var latestChatDraft = ""
            private set
        @Volatile var latestRecorderFileName: String? = null
            private set

        fun adviceHistorySnapshot(): List<SessionAdviceItem> = history.adviceSnapshot()

        fun chatHistorySnapshot(): List<ChatMessage> = history.chatSnapshot()

        private fun now() = SystemClock.elapsedRealtime()

        private fun timeText(date: Date) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date)

        private fun clockText() = SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date())

        /** Clears a finished session whose record is saved, so the app opens on an empty home screen. */
        fun prepareForAppOpen(context: Context) {
            // Nothing is cleared while a session runs or is saving, or when history does not
            // accept the reset.
            if (!history.resetCompletedOnOpen(isRunning, isProcessing)) return
            latestStatus = ""
            latestTranscript = ""
            latestChatDraft = ""
            latestChatState = ""
            latestRecorderFileName = null
            latestTranscriptionStatus = TranscriptionStatus()
            currentBrief = SessionBrief()
            context.sendBroadcast(Intent(HOME_RESET).setPackage(context.packageName))
        }

        fun ensureNotificationChannels(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(RECORDING_CHANNEL, context.getString(R.string.recording_channel_name), NotificationManager.IMPORTANCE_LOW),
            )
            // The advice channel uses high importance, so its banners can pop up over other apps.
            manager.createNotificationChannel(NotificationChannel(ADVICE_CHANNEL, "后台建议", NotificationManager.IMPORTANCE_HIGH))
        }

        /** Advice that arrives while the app is not shown goes to the overlay or the banner. */
        fun updateAppVisibility(visible: Boolean) {
            appVisible = visible
            if (visible) service?.let { running -> running.main.post { running.overlay?.hide() } }
        }

        fun refreshNetwork(manager: ConnectivityManager, service: RecordingService) {
            val capabilities = manager.activeNetwork?.let(manager::getNetworkCapabilities)
            // Only a network reporting NET_CAPABILITY_INTERNET counts as connected; no active
            // network counts as offline.
            service.health.network(capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
            service.main.post(service::publishHealth)
        }

        /**
         * Each command returns null when it was sent, or a message for the status line, like
         * RecordingSummaryService.start.
         */
        fun start(context: Context, scene: RecordingScene, brief: SessionBrief): String? = runCatching {
            // A second start while running throws here and returns the generic message; nothing is
            // sent.
            check(!isRunning) { "已有会话正在进行" }
            currentScene = scene
            currentBrief = brief.normalized()
            // Starts the service in the foreground, which requires begin to call startForeground
            // within the platform's time limit.
            ContextCompat.startForegroundService(context, Intent(context, RecordingService::class.java).setAction(START))
        }.exceptionOrNull()?.let { "无法开始录音，请稍后重试" }

        fun pause(context: Context): String? =
            command(context, PAUSE, isRunning && !isPaused && !isProcessing, "暂时无法暂停，请稍后重试")

        fun resume(context: Context): String? =
            command(context, RESUME, isRunning && isPaused && !isProcessing, "暂时无法继续，请稍后重试")

        fun stop(context: Context): String? =
            command(context, STOP, isRunning && !isProcessing, "暂时无法结束，请稍后重试")

        fun updateBrief(context: Context, brief: SessionBrief): String? {
            if (!isRunning || isProcessing) return "会话已结束，背景未更新"
            // The brief is replaced before the command is sent, so if sending fails, the UI still
            // has the new brief and only the journal entry is missing.
            currentBrief = brief.normalized()
            return command(context, BRIEF, true, "背景已更新，暂时无法记录到会话保护文件")
        }

        fun ask(context: Context, question: String): String? =
            command(context, ASK, isRunning && !isPaused && !isProcessing && question.isNotBlank(), "暂时无法提问，请稍后重试") {
                putExtra(QUESTION, question.trim())
            }

        fun cancelAnswer(context: Context): String? = command(context, CANCEL_ANSWER, isRunning, "暂时无法停止回答")

        fun retryAnswer(context: Context): String? = command(context, RETRY_ANSWER, isRunning && !isPaused, "暂时无法重试，请稍后再问")

        private fun command(context: Context, action: String, allowed: Boolean, failure: String, extras: Intent.() -> Unit = {}): String? =
            runCatching {
                // A false precondition throws here, so the failure message is returned without
                // sending the intent.
                check(allowed)
                context.startService(Intent(context, RecordingService::class.java).setAction(action).apply(extras))
            }.exceptionOrNull()?.let { failure }
    }
}
