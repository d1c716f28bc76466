/*
 * Runs one recording summary at a time as a foreground service. It reads the saved transcript, has
 * an AdviceProvider summarise it in reported stages, saves the text, optionally renders a PDF and
 * copies the result to an export folder, then stops. Heavy work runs on one worker thread through
 * submit. Status changes, the watchdog and finish run on the main looper. Progress is shared
 * through the companion's volatile fields plus an ACTION_STATE broadcast that tells observers to
 * re-read them. Cancellation, timeout and every failure end in finish, which runs once and stops
 * the service.
 */
package com.daltelix.lingxi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.InterruptedIOException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Open so that a subclass can override createProvider and inactivityTimeoutMillis.
 */
open class RecordingSummaryService : Service() {

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the stage tasks that RecorderSummary hands to submit, one at a time and
     * in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * started makes later start commands to this instance no-ops; finished makes finish run once.
     */
    private var started = false
    private var finished = false
    /**
     * Volatile because the worker thread and the PDF writer's cancel callback read it while the
     * main thread sets it.
     */
    @Volatile private var cancelled = false
    /**
     * Kept so that cancel, onTimeout and onDestroy can close the provider from the main thread
     * while the worker is using it.
     */
    @Volatile private var client: AdviceProvider? = null
    // Fires when no stage has reported progress within the inactivity timeout.
    private val watchdog = Runnable {
        if (!finished) finish(summaryFailureStatus(InterruptedIOException("summary stage timed out")), null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Checked before started, so a cancel reaches a running instance. A fresh instance just
        // records the cancel status and stops.
        if (intent?.action == CANCEL) {
            cancelled = true
            closeClient()
            finish("已取消总结，原始转写已保留", null)
            return START_NOT_STICKY
        }
        if (started) return START_NOT_STICKY
        started = true
        val sourceName = intent?.getStringExtra(SOURCE) ?: ""
        val template = RecordingSummaryTemplate.fromId(intent?.getStringExtra(TEMPLATE))
        val focus = RecordingSummaryRequest.normalizeFocus(intent?.getStringExtra(FOCUS).orEmpty())
        val outputFormat = SummaryOutputFormat.fromId(intent?.getStringExtra(FORMAT))
        // The companion fields are set before going foreground, so observers see the new run from
        // its first broadcast.
        currentSourceName = sourceName
        latestResultName = null
        isRunning = true
        latestStatus = "正在生成${template.label}…"
        // Any exception from creating the channel or entering the foreground ends the run right
        // away.
        try { startSummaryForeground() } catch (_: Exception) {
            finish("无法启动总结服务，请保持应用在前台重试；原始转写已保留", null)
            return START_NOT_STICKY
        }
        broadcastState()
        // Armed before the worker starts, so a stalled read or provider creation also times out.
        armWatchdog()
        submit {
            runCatching {
                val recordingsRoot = File(filesDir, "recordings")
                val source = RecorderDocuments.readSource(recordingsRoot, sourceName)
                // No provider configured: finish is posted, and the return leaves the whole
                // submitted task.
                val provider = createProvider() ?: run {
                    main.post { finish("请先在设置中配置当前 AI 模型，再回到原始记录生成总结", null) }
                    return@submit
                }
                // The client is stored before cancelled is checked. A cancel that came earlier
                // found a null client, so this line closes the provider instead.
                client = provider
                if (cancelled) { provider.close(); return@submit }
                // Stages go through the same submit. Each progress report re-arms the watchdog, so
                // the timeout measures inactivity, not total time. For example, done=2, total=5
                // shows "（2/5）".
                RecorderSummary.format(provider, source.transcript, template, focus, ::submit, { done, total ->
                    main.post {
                        if (!finished && !cancelled) {
                            armWatchdog()
                            latestStatus = if (total == 1) "正在整理录音内容…"
                                else "正在整理录音内容（$done/$total）…"
                            broadcastState()
                        }
                    }
                }) { summaryResult ->
                    submit {
                        if (cancelled) return@submit
                        summaryResult.fold(
                            onSuccess = { summary ->
                                runCatching {
                                    showStage("正在保存总结正文…")
                                    val file = RecorderDocuments.writeSummary(
                                        recordingsRoot, source, template, focus, summary, outputFormat
                                    )
                                    var shareFile = file
                                    // PDF errors are caught on their own, so the saved text
                                    // survives and pdfFailed only changes the message.
                                    val pdfFailed = if (outputFormat == SummaryOutputFormat.PDF) {
                                        showStage("正在生成PDF文件…")
                                        runCatching {
                                            shareFile = File(file.parentFile, "${file.nameWithoutExtension}.pdf")
                                            // Locking the shared SummaryPdfWriter object keeps PDF
                                            // writes from running at once. The lambda lets the
                                            // writer see a cancel.
                                            synchronized(SummaryPdfWriter) {
                                                SummaryPdfWriter.write(shareFile, file.readText()) { cancelled }
                                            }
                                        }.isFailure
                                    } else false
                                    // Re-checked after the possibly long PDF step. The cancel path
                                    // has already called finish.
                                    if (cancelled) return@submit
                                    showStage("正在完成总结保存…")
                                    // A null target means no default folder is set, so nothing is
                                    // copied.
                                    val copyTarget = RecordExportSettings(this).load()
                                    // The branches are checked in order. When pdfFailed is true,
                                    // export is never attempted, so the PDF path is never copied.
                                    val successStatus = when {
                                        pdfFailed -> "总结正文已保存；PDF生成失败，可从总结详情重试分享或另存，无需重新整理"
                                        copyTarget == null -> "${outputFormat.label}总结已保存，可在本条记录中查看"
                                        RecordTreeExporter(this).export(shareFile, copyTarget).isSuccess ->
                                            "总结已保存，并已复制到默认文件夹"
                                        else -> "总结已在本机保存；默认文件夹复制失败，请重新选择目录"
                                    }
                                    // The file reported to finish is always the text summary, not
                                    // the PDF.
                                    main.post { finish(successStatus, file) }
                                }.onFailure { main.post { finish("总结保存失败，原始转写已保留", null) } }
                            },
                            onFailure = { error -> main.post { finish(summaryFailureStatus(error), null) } }
                        )
                    }
                }
            }.onFailure { error ->
                val message = when (error) {
                    is IllegalArgumentException -> "原始记录不存在或没有可整理的文字"
                    else -> "无法生成总结，请检查模型配置和网络后重试；原始转写已保留"
                }
                main.post { finish(message, null) }
            }
        }
        return START_NOT_STICKY
    }

    protected open fun createProvider(): AdviceProvider? =
        AdviceProviderFactory.create(SettingsStore(this).load())

    /**
     * Removing first leaves at most one pending watchdog.
     */
    private fun armWatchdog() {
        main.removeCallbacks(watchdog)
        if (!finished) main.postDelayed(watchdog, inactivityTimeoutMillis())
    }

    /**
     * Posted so that latestStatus is written on the main thread. It is ignored once the run has
     * ended or been cancelled.
     */
    private fun showStage(message: String) {
        main.post {
            if (finished || cancelled) return@post
            latestStatus = message
            armWatchdog()
            broadcastState()
        }
    }

    /**
     * The field is cleared before close, so a repeated call closes nothing twice. Errors from
     * close are ignored.
     */
    private fun closeClient() {
        val current = client
        client = null
        runCatching { current?.close() }
    }

    /**
     * cancelled is checked both at enqueue time and at run time, so tasks queued before a cancel
     * are skipped. Any task failure ends the run through the main thread.
     */
    private fun submit(task: () -> Unit) {
        if (cancelled) return
        try {
            worker.execute {
                if (cancelled) return@execute
                runCatching(task).onFailure { error ->
                    main.post {
                        if (!finished) finish(summaryFailureStatus(error), null)
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            // The worker has already been shut down; the task is dropped.
        }
    }

    /**
     * Request codes 3 and 2 keep the cancel and open pending intents apart. FLAG_UPDATE_CURRENT
     * refreshes their extras.
     */
    private fun startSummaryForeground() {
        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel(CHANNEL, "录音总结", NotificationManager.IMPORTANCE_LOW))
        val cancelIntent = PendingIntent.getService(
            this,
            3,
            Intent(this, RecordingSummaryService::class.java).setAction(CANCEL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("灵犀正在整理录音文本")
            .setContentText("完成后在原始记录中查看总结")
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 2, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .addAction(0, "取消总结", cancelIntent)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        // The three-argument startForeground with a service type needs API 29 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * The single exit point. Setting cancelled turns queued and future worker tasks into no-ops.
     * RECORD_SAVED is sent only when a file was saved.
     */
    private fun finish(message: String, file: File?) {
        if (finished) return
        finished = true
        main.removeCallbacks(watchdog)
        cancelled = true
        latestStatus = message
        latestResultName = file?.name
        isRunning = false
        file?.let { sendBroadcast(Intent("com.daltelix.lingxi.RECORD_SAVED").setPackage(packageName).putExtra("path", it.absolutePath)) }
        broadcastState()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun broadcastState() { sendBroadcast(Intent(ACTION_STATE).setPackage(packageName)) }

    /**
     * Runs cleanup even if the system destroys the service early. shutdownNow interrupts the
     * worker. A run that never reached finish is reported as interrupted.
     */
    override fun onDestroy() {
        cancelled = true
        closeClient()
        main.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        if (started && !finished) {
            isRunning = false
            latestStatus = "总结已中断，可从原始记录重试"
            broadcastState()
        }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The system calls this when the foreground service passes its allowed run time. The provider
     * is closed first so that blocked work can end.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        cancelled = true
        closeClient()
        finish("总结处理超时，可从原始记录重试；原始转写已保留", null)
    }

    /**
     * 210,000 ms is 3.5 minutes without progress.
     */
    protected open fun inactivityTimeoutMillis() = 210_000L

    companion object {
        const val ACTION_STATE = "com.daltelix.lingxi.SUMMARY_STATE"
        /**
         * Shared state read by the UI. Only this class writes it.
         */
        @Volatile var isRunning = false
            private set
        @Volatile var latestStatus = ""
            private set
        @Volatile var currentSourceName: String? = null
            private set
        @Volatile var latestResultName: String? = null
            private set
        private const val SOURCE = "source_name"
        private const val FOCUS = "focus"
        private const val TEMPLATE = "template_id"
        private const val FORMAT = "output_format"
        private const val CANCEL = "cancel"
        private const val CHANNEL = "lingxi_recording_summary"
        private const val NOTIFICATION_ID = 2002
        /**
         * Returns null when the request was sent, or a user message otherwise. check throws while
         * a run is active, and its message is returned; any other failure asks for a retry. Focus
         * is normalised here and again in the service.
         */
        internal fun start(context: Context, sourceName: String, template: RecordingSummaryTemplate, focus: String, outputFormat: SummaryOutputFormat = SummaryOutputFormat.MARKDOWN): String? = runCatching {
            check(!isRunning) { "已有总结正在生成" }
            ContextCompat.startForegroundService(
                context,
                Intent(context, RecordingSummaryService::class.java)
                    .putExtra(SOURCE, sourceName).putExtra(TEMPLATE, template.id)
                    .putExtra(FORMAT, outputFormat.id)
                    .putExtra(FOCUS, RecordingSummaryRequest.normalizeFocus(focus))
            )
        }.exceptionOrNull()?.let { it.message.takeIf { isRunning } ?: "无法启动总结，请稍后重试" }
        /**
         * The command is sent only while a run is active, so an idle cancel starts nothing.
         */
        internal fun cancel(context: Context): String? = runCatching {
            if (isRunning) context.startService(
                Intent(context, RecordingSummaryService::class.java).setAction(CANCEL)
            )
        }.exceptionOrNull()?.let { "暂时无法取消总结，请稍后重试" }

        /**
         * Does nothing during a run, so only a finished run's status is cleared. The broadcast
         * lets observers refresh.
         */
        internal fun clearCompletedStatus(context: Context) {
            if (isRunning) return
            latestStatus = ""
            currentSourceName = null
            latestResultName = null
            context.sendBroadcast(Intent(ACTION_STATE).setPackage(context.packageName))
        }
    }
}
