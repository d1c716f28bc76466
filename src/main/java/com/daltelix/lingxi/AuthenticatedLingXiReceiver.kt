/*
 * Mirrors broadcasts from the recording and summary services into Compose state that is shared
 * with the UI. Small values such as status text, flags and trigger reasons come from intent
 * extras. Transcripts, lists, briefs and health data are read from RecordingService or
 * RecordingSummaryService fields when the broadcast arrives, so for those actions the intent only
 * prompts a refresh. Lists are replaced as a whole with each service snapshot, and
 * ReceiverUnregister detaches the receiver when its Compose effect is disposed.
 */
package com.daltelix.lingxi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Locale

/**
 * Every parameter is a state holder passed in from outside, and the receiver only writes to them,
 * so composables reading the same holders recompose on each update.
 */
internal class AuthenticatedLingXiReceiver(
    private val adviceHistory: SnapshotStateList<SessionAdviceItem>,
    private val chatMessages: SnapshotStateList<ChatMessage>,
    private val adviceState: MutableState<String>,
    private val adviceMeta: MutableState<String>,
    private val transcript: MutableState<String>,
    private val transcriptionHealth: MutableState<TranscriptionStatus?>,
    private val dataSafetyWarning: MutableState<String?>,
    private val chatDraft: MutableState<String>,
    private val chatState: MutableState<String>,
    private val screen: MutableState<Screen>,
    private val selectedRecord: MutableState<MeetingRecord?>,
    private val summarySourceName: MutableState<String?>,
    private val showBriefDialog: MutableState<Boolean>,
    private val activeBrief: MutableState<SessionBrief>,
    private val status: MutableState<String>,
    private val latestRecorderFileName: MutableState<String?>,
    private val active: MutableState<Boolean>,
    private val paused: MutableState<Boolean>,
    private val processing: MutableState<Boolean>,
    private val scene: MutableState<RecordingScene>,
    private val recordsVersion: MutableIntState,
    private val summaryBusy: MutableState<Boolean>,
    private val summaryStatus: MutableState<String>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.daltelix.lingxi.STATUS" ->
                status.value = intent.getStringExtra("text").orEmpty()
            "com.daltelix.lingxi.TRANSCRIPT" ->
                transcript.value = RecordingService.latestTranscript
            "com.daltelix.lingxi.STATE" -> {
                // Missing extras read as false, so a STATE broadcast without extras marks the
                // session idle.
                active.value = intent.getBooleanExtra("active", false)
                paused.value = intent.getBooleanExtra("paused", false)
                processing.value = intent.getBooleanExtra("processing", false)
                // Scene and brief refresh only while recording or processing, so once both are
                // false the last scene and brief stay shown; active=false with processing=true
                // still updates them.
                if (active.value || processing.value) {
                    scene.value = RecordingScene.fromLabel(intent.getStringExtra("scene"))
                    activeBrief.value = RecordingService.currentBrief
                }
            }
            "com.daltelix.lingxi.ADVICE_STATE" -> {
                // A missing lifecycle extra becomes an empty string and takes the else branch.
                val lifecycle = intent.getStringExtra("lifecycle").orEmpty()
                if (lifecycle == "PREPARING") {
                    adviceState.value = "正在分析现场内容…"
                    adviceMeta.value = intent.getStringExtra("trigger_reason").orEmpty()
                } else {
                    // Missing or blank text falls back to the waiting message.
                    adviceState.value = intent.getStringExtra("text")
                        ?.takeIf { it.isNotBlank() } ?: "等待新的现场内容"
                    adviceMeta.value = ""
                }
            }
            "com.daltelix.lingxi.DIAGNOSTICS" -> {
                // -1 marks an absent latency, which the check below skips.
                val latency = intent.getLongExtra("latency_ms", -1L)
                val trigger = intent.getStringExtra("trigger_reason").orEmpty()
                adviceState.value = "建议已生成"
                // With trigger T and latency 2345 ms this yields "T · 耗时 2.3s", with only 800 ms
                // it yields "耗时 0.8s", and with neither it is empty; Locale.US keeps the decimal
                // separator a period.
                adviceMeta.value = buildString {
                    if (trigger.isNotBlank()) append(trigger)
                    if (latency >= 0L) {
                        if (isNotEmpty()) append(" · ")
                        append("耗时 ${String.format(Locale.US, "%.1f", latency / 1000.0)}s")
                    }
                }
            }
            "com.daltelix.lingxi.ADVICE" -> {
                // Clearing before adding replaces the list with the service snapshot instead of
                // appending duplicates.
                adviceHistory.clear()
                adviceHistory.addAll(RecordingService.adviceHistorySnapshot())
                // Only the newest entry decides the state: if its text contains 失败 the state
                // becomes 生成失败, otherwise 建议已生成.
                adviceState.value = if (adviceHistory.lastOrNull()?.text?.contains("失败") == true) "生成失败" else "建议已生成"
                // Fall back to the latest advice's trigger when the broadcast carries none
                adviceMeta.value = intent.getStringExtra("trigger_reason").orEmpty()
                    .ifBlank { adviceHistory.lastOrNull()?.triggerReason.orEmpty() }
            }
            "com.daltelix.lingxi.CHAT_RESPONSE" -> {
                // The draft and the history both come from RecordingService, and the history is
                // rebuilt from its snapshot rather than appended to.
                chatDraft.value = RecordingService.latestChatDraft
                chatMessages.clear()
                chatMessages.addAll(RecordingService.chatHistorySnapshot())
            }
            "com.daltelix.lingxi.CHAT_STATE" ->
                chatState.value = intent.getStringExtra("text").orEmpty()
            "com.daltelix.lingxi.RECORD_SAVED" -> {
                // The increment alone changes the state so that readers of recordsVersion
                // recompose; the number itself carries no record data.
                recordsVersion.intValue += 1
                latestRecorderFileName.value = RecordingService.latestRecorderFileName
            }
            "com.daltelix.lingxi.HEALTH" -> transcriptionHealth.value = RecordingService.latestTranscriptionStatus
            "com.daltelix.lingxi.DATA_SAFETY" ->
                dataSafetyWarning.value = RecordingService.latestDataSafetyWarning
            "com.daltelix.lingxi.SUMMARY_STATE" -> {
                // The busy flag and status are read from RecordingSummaryService, not from the
                // intent.
                summaryBusy.value = RecordingSummaryService.isRunning
                summaryStatus.value = RecordingSummaryService.latestStatus
            }
            "com.daltelix.lingxi.HOME_RESET",
            "com.daltelix.lingxi.SESSION_RESET" -> {
                // A home reset also leaves the current screen; both clear the session state
                if (intent.action == "com.daltelix.lingxi.HOME_RESET") {
                    // Only HOME_RESET returns to the home screen and drops the selected record,
                    // the summary source, the dialog, the brief and the status.
                    screen.value = Screen.HOME
                    selectedRecord.value = null
                    summarySourceName.value = null
                    showBriefDialog.value = false
                    activeBrief.value = SessionBrief()
                    status.value = "准备开始"
                }
                // Both actions clear the file name, transcript, advice and chat state below.
                latestRecorderFileName.value = null
                transcript.value = ""
                adviceHistory.clear()
                chatMessages.clear()
                chatDraft.value = ""
                adviceState.value = "等待现场内容"
                adviceMeta.value = ""
                chatState.value = ""
            }
        }
    }
}
