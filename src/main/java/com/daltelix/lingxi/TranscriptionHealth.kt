/*
 * Tracks the timing of audio, recognised text, connection events, network availability and the
 * system mute flag for one transcription session. snapshot turns these into one issue with a title
 * and guidance text. For 8 seconds after an issue clears, it reports a recovered status instead.
 * Every method is synchronized, so feeds from different threads and the status poll share a
 * consistent state. start resets all timers and should be called before the first feed.
 */
package com.daltelix.lingxi

import kotlin.math.abs

class TranscriptionHealth {
    private var started = 0L
    private var lastAudio = 0L
    private var lastResponse = 0L
    private var lastText = 0L
    private var voiceStart = 0L
    private var lastVoice = 0L
    /**
     * Voiced audio accumulated in the current speech stretch; reset when text arrives.
     */
    private var voiceMillis = 0L
    /**
     * Time the link last left or entered the connected state; starts the 5-second reconnect grace
     * period.
     */
    private var linkSince = 0L
    private var network = true
    private var connected = false
    private var silenced = false
    private var serviceError = false
    private var previous = TranscriptionIssue.NONE
    private var issueSince = 0L
    private var recoveredUntil = 0L

    @Synchronized
    fun start(now: Long) {
        started = now; lastAudio = now; lastResponse = now; lastText = now
        voiceStart = 0L; lastVoice = 0L; voiceMillis = 0L
        linkSince = now; network = true; connected = false; silenced = false
        serviceError = false; previous = TranscriptionIssue.NONE; issueSince = 0L
        recoveredUntil = 0L
    }

    @Synchronized
    fun audio(now: Long, voiced: Boolean, durationMs: Long = 40L) {
        lastAudio = now
        if (voiced) {
            // A gap of more than 3 s since the last voiced chunk starts a new stretch. Voice at 10
            // 000 after voice at 6 000 resets voiceStart to 10 000.
            if (voiceMillis == 0L || now - lastVoice > 3000L) {
                voiceStart = now
                voiceMillis = 0L
            }
            lastVoice = now
            // Each chunk counts for at most 200 ms, and negative durations count as 0.
            voiceMillis += durationMs.coerceIn(0, 200)
        }
    }

    @Synchronized
    fun text(now: Long) { lastText = now; lastResponse = now; voiceMillis = 0L; serviceError = false }

    @Synchronized
    fun network(available: Boolean) { network = available }

    @Synchronized
    fun silenced(value: Boolean) { silenced = value }

    @Synchronized
    fun link(event: SpeechLinkEvent, now: Long) {
        when (event) {
            // linkSince moves only when dropping from connected, so repeated CONNECTING attempts
            // do not restart the 5 s grace period.
            SpeechLinkEvent.CONNECTING -> { if (connected) linkSince = now; connected = false }
            SpeechLinkEvent.CONNECTED -> { connected = true; linkSince = now; lastResponse = now }
            SpeechLinkEvent.RESPONSE -> { lastResponse = now; serviceError = false }
            SpeechLinkEvent.DISCONNECTED -> { if (connected) linkSince = now; connected = false }
            SpeechLinkEvent.SERVICE_ERROR, SpeechLinkEvent.PARSE_ERROR -> {
                serviceError = true; connected = false; linkSince = now
            }
        }
    }

    @Synchronized
    fun snapshot(now: Long): TranscriptionStatus {
        // The first matching condition wins, so, for example, a network loss hides a service
        // error.
        val current = when {
            !network -> TranscriptionIssue.NETWORK
            silenced -> TranscriptionIssue.SILENCED
            now - lastAudio >= 6_000L -> TranscriptionIssue.INPUT
            serviceError -> TranscriptionIssue.SERVICE
            // Once any issue is showing, a missing connection is reported at once instead of after
            // the 5 s grace period.
            !connected && (now - linkSince >= 5_000L || previous != TranscriptionIssue.NONE) -> TranscriptionIssue.CONNECTING
            // Recognition is stalled when nothing has been heard from the service for 25 s. It is
            // also stalled when at least 4 s of voice has built up in a stretch that began 20 s or
            // more ago, no text has arrived for 20 s, and voice was heard within the last 3 s.
            connected && (
                now - lastResponse >= 25_000L ||
                    (
                        voiceMillis >= 4_000L && now - voiceStart >= 20_000L &&
                            now - lastText >= 20_000L && now - lastVoice < 3_000L
                        )
                ) -> TranscriptionIssue.RECOGNITION
            else -> TranscriptionIssue.NONE
        }
        if (current != previous) {
            if (current == TranscriptionIssue.NONE && previous != TranscriptionIssue.NONE) {
                // Only a change from an issue to NONE opens the 8-second recovery notice.
                recoveredUntil = now + 8_000L
            }
            previous = current
            issueSince = now
        }
        if (current == TranscriptionIssue.NONE) {
            return TranscriptionStatus(
                title = if (now < recoveredUntil) "识别连接已恢复" else "",
                detail = if (now < recoveredUntil)
                    "继续本次会话，已有文字保留；请确认新文字持续更新。" else "",
                recovered = now < recoveredUntil
            )
        }
        val (title, guidance) = when (current) {
            TranscriptionIssue.NETWORK -> "网络不可用，转写已受影响" to "请检查网络；网络恢复后会自动重连，也可重试。已有文字保留。"
            TranscriptionIssue.SILENCED -> "麦克风被系统限制" to
                "请关闭占用麦克风的应用或检查系统麦克风开关，再重试恢复。已有文字保留。"
            TranscriptionIssue.INPUT -> "未收到新的收音数据" to
                "正在尝试恢复；请检查麦克风权限、系统开关和后台限制，也可结束并保存。"
            TranscriptionIssue.SERVICE -> "语音识别服务异常" to
                "正在重连；持续失败请检查网络、语音服务额度与配置，或稍后重试。已有文字保留，中断期间可能缺少转写。"
            TranscriptionIssue.CONNECTING -> "语音识别连接尚未恢复" to "正在重连；请检查网络，也可手动重试或结束并保存。"
            else -> "识别长时间没有进展" to "正在尝试恢复；请确认收音正常、说话声可被收录。中断期间可能缺少文字。"
        }
        return TranscriptionStatus(current, title, guidance, issueSince)
    }

    companion object {
        /**
         * Treats the buffer as 16-bit little-endian PCM and reports voice when the mean absolute
         * sample value is at least 250. Samples 300 and -200 give 500/2 = 250, which is true. A
         * trailing odd byte is ignored.
         */
        fun hasVoice(pcm: ByteArray, count: Int): Boolean {
            val bytes = count.coerceAtMost(pcm.size)
            val samples = bytes / 2
            if (samples == 0) return false
            var total = 0L
            for (index in 0 until samples) {
                // The low byte is masked to unsigned, and the high byte keeps its sign, so the
                // sample is signed.
                val value = ((pcm[index * 2].toInt() and 0xff) or
                    (pcm[index * 2 + 1].toInt() shl 8)).toShort()
                total += abs(value.toInt())
            }
            return total / samples >= 250L
        }
    }
}
