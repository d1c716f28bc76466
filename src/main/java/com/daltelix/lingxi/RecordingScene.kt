/*
 * Lists recording scenes with a label and a live-advice flag; scenes with live advice clean text
 * through TranscriptCleaner, while the others only trim it.
 */
package com.daltelix.lingxi

@Suppress("unused")
enum class RecordingScene(val label: String, val liveAdvice: Boolean) {
    MEETING("会议", true),
    BUSINESS("商务", true),
    TRAINING("培训", true),
    RECORDER("录音笔", false);

    fun finalText(text: String): String = if (liveAdvice) TranscriptCleaner.cleanFinal(text) else text.trim()

    fun partialText(text: String): String = if (liveAdvice) TranscriptCleaner.cleanPartial(text) else text.trim()

    companion object {
        // An unknown or null label falls back to MEETING.
        fun fromLabel(label: String?): RecordingScene = entries.firstOrNull { it.label == label } ?: MEETING
    }
}
