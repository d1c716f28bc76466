package com.daltelix.lingxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

/**
 * Writes z as the new state value.
 */
internal fun recordingTemplateDialogLambda163(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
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
                val enteredBrief = if (sessionBriefDialogLambda166(selectedScene).liveAdvice) {
                    // Every field comes from its state at click time, including text typed before
                    // switching scenes.
                    SessionBrief(
                        topic = sessionBriefDialogLambda169(topic),
                        purpose = sessionBriefDialogLambda172(purpose),
                        desiredOutcome = sessionBriefDialogLambda175(desiredOutcome),
                        peopleAndLimits = sessionBriefDialogLambda178(peopleAndLimits),
                        background = sessionBriefDialogLambda181(background),
                        adviceDirection = sessionBriefDialogLambda184(adviceDirection)
                    ).normalized()
                } else SessionBrief()
                onStart(sessionBriefDialogLambda166(selectedScene), enteredBrief)
            }) { sessionBriefDialog12(editing) }
        }, dismissButton = {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The skip button starts a live-advice scene with an empty brief, whatever was
                // typed, and it is never offered while editing.
                if (!editing && sessionBriefDialogLambda166(selectedScene).liveAdvice) TextButton(onClick = {
                    onStart(sessionBriefDialogLambda166(selectedScene), SessionBrief())
                }) { mainActivityLambda19() }
                // Cancel passes nothing back, so edits in progress are dropped.
                TextButton(onClick = onDismiss) { mainActivityLambda20() }
            }
        }, title = { Text(if (editing) "补充背景与目标" else "开始录音") }, text = {
            sessionBriefDialog4(
                editing = editing,
                selectedScene = selectedScene,
                topic = topic,
                background = background,
                purpose = purpose,
                desiredOutcome = desiredOutcome,
                adviceDirection = adviceDirection,
                peopleAndLimits = peopleAndLimits
            )
        })
}

/**
 * Reading through this helper inside a click lambda gets the value at click time, so onStart
 * receives the scene picked in the dialog, not the scene argument.
 */
internal fun sessionBriefDialogLambda166(state: MutableState<RecordingScene>): RecordingScene {
    return state.value
}

internal fun sessionBriefDialogLambda169(state: MutableState<String>): String {
    return state.value
}

internal fun sessionBriefDialogLambda172(state: MutableState<String>): String {
    return state.value
}
