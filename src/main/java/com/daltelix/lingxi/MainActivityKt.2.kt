package com.daltelix.lingxi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
        RecordingService.start(context, scene.label, brief)?.let { setStatusValue(statusMessage, it) }
    }, { setStatusValue(statusMessage, "没有麦克风权限，无法开始录音") })
}

/**
 * Top bar of the home screen. It picks a one-row or two-row layout from the width it is given, and
 * shows the end button only while a session is active.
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
            // The 380dp test uses the width left after the 12dp horizontal padding.
            // constraints.maxWidth is in pixels, so it is converted through the current density
            // first. For example, a 1080 px bar at density 3.0 is 360dp, or 336dp after padding,
            // which takes the compact layout.
            val compact = with(density) { constraints.maxWidth.toDp() } < 380.dp
            if (compact) {
                // Narrow screens: the action buttons move to a second row while a session is
                // running or being processed.
                val wrapped = active || processing
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            text = "灵犀",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.SemiBold,
                            modifier = if (wrapped) Modifier.weight(1f) else Modifier,
                        )
                        if (!wrapped) Spacer(Modifier.weight(1f)) // keep the icon at the trailing edge
                        IconButton(onClick = onSettings) {
                            Icon(Icons.Rounded.Settings, contentDescription = "模型与密钥设置")
                        }
                    }
                    if (wrapped) {
                        Row(
                            Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // paused is tested before active, so a paused session shows the resume
                            // label whatever active holds. The button stays disabled while
                            // processing.
                            Button(onPrimary, enabled = !processing) {
                                Text(if (paused) "继续" else if (active) "暂停" else "开始会话")
                            }
                            if (active) {
                                OutlinedButton(onEnd) { Text("结束") }
                            }
                            if (processing) {
                                // The weight limits the status to the width left after the
                                // buttons, so a long message wraps instead of pushing them off the
                                // row.
                                Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(text = "灵犀", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    // Title, primary and end buttons each carry weight 1, so they share equally
                    // the width left after the settings icon. The 48dp minimum and reduced padding
                    // keep the buttons usable when that share is small.
                    Button(onPrimary, Modifier.weight(1f).widthIn(min = 48.dp), enabled = !processing, contentPadding = PaddingValues(horizontal = 12.dp)) { Text(if (paused) "继续" else if (active) "暂停" else "开始会话") }
                    if (active) OutlinedButton(onEnd, modifier = Modifier.weight(1f).widthIn(min = 48.dp), contentPadding = PaddingValues(horizontal = 12.dp)) { Text("结束") }
                    IconButton(onSettings) { Icon(Icons.Rounded.Settings, contentDescription = "模型与密钥设置") }
                }
            }
        }
    }
}
