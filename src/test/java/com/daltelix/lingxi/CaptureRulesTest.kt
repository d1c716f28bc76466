/*
 * Tests capture rules. SessionCaptureGate tokens tell current audio and pauses from stale ones.
 * TranscriptionHealth ranks issues and reports recovery over a millisecond timeline. It also
 * checks the voice threshold on 16-bit PCM and the bounds kept by PaneLayout and
 * OverlayPositioning.
 */
package com.daltelix.lingxi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CaptureRulesTest {
    @Test
    fun gateTokensStopStaleAudioAndStalePauses() {
        val gate = SessionCaptureGate()
        val first = gate.begin()!!
        assertNull(gate.begin())
        // restart hands out a new token, and the first token stops passing acceptsAudio.
        val second = gate.restart()!!
        assertFalse(gate.acceptsAudio(first))
        assertTrue(gate.acceptsAudio(second))
        val pause = gate.pause()!!
        assertFalse(gate.acceptsAudio(second))
        // While a pause is pending, restart and resume return null until completePause confirms
        // it. The same pause token cannot complete twice.
        assertNull(gate.restart())
        assertNull(gate.resume())
        assertTrue(gate.completePause(pause))
        val resumed = gate.resume()!!
        assertFalse(gate.completePause(pause))
        gate.end()
        assertFalse(gate.acceptsAudio(resumed))
        assertNull(gate.pause())
    }

    @Test
    fun healthReportsTheFirstIssueByPriorityAndARecoveryAfterIt() {
        val health = TranscriptionHealth()
        health.start(0)
        assertEquals(TranscriptionIssue.NONE, health.snapshot(1_000).issue)
        // Five seconds after start with no connection, the issue becomes CONNECTING.
        assertEquals(TranscriptionIssue.CONNECTING, health.snapshot(5_000).issue)
        health.link(SpeechLinkEvent.CONNECTED, 5_000)
        health.audio(5_500, voiced = true)
        health.link(SpeechLinkEvent.SERVICE_ERROR, 5_600)
        health.network(false)
        // A lost network outranks the service error reported just before it.
        assertEquals(TranscriptionIssue.NETWORK, health.snapshot(5_700).issue)
        health.network(true)
        assertEquals("语音识别服务异常", health.snapshot(5_800).title)
        // At 12 000 ms, which is 6 500 ms after the last voiced audio, the issue is INPUT.
        assertEquals(TranscriptionIssue.INPUT, health.snapshot(12_000).issue)
        health.audio(12_000, voiced = false)
        health.link(SpeechLinkEvent.CONNECTED, 12_000)
        health.text(12_000)
        val recovered = health.snapshot(12_100)
        assertTrue(recovered.recovered && !recovered.blocksAdvice)
        // Recovery shows 100 ms after link, audio and text return, but no longer 8 100 ms later.
        assertFalse(health.snapshot(20_200).recovered)
    }

    @Test
    fun voiceIsAMeanAbsoluteSampleOfAtLeast250() {
        // Each sample is written as two bytes, low byte first.
        fun pcm(vararg samples: Int) = samples.flatMap { listOf((it and 0xff).toByte(), (it shr 8).toByte()) }.toByteArray()
        // For 300 and -200 the mean absolute value is 250, which passes; for 300 and -198 it is
        // 249, which fails. A length of 1 byte holds no whole sample, so even 30 000 fails.
        assertTrue(TranscriptionHealth.hasVoice(pcm(300, -200), 4))
        assertFalse(TranscriptionHealth.hasVoice(pcm(300, -198), 4))
        assertFalse(TranscriptionHealth.hasVoice(pcm(30_000), 1))
    }

    @Test
    fun panesAndOverlaysStayWithinTheirBounds() {
        // On a height of 1 000, dragging to 100 still gives 600/400 and dragging to 900 gives
        // 744/256. A NaN size falls back to the default layout.
        assertEquals(listOf(600f, 400f), PaneLayout().drag(100f, 1_000f).heights(1_000f))
        assertEquals(listOf(744f, 256f), PaneLayout().drag(900f, 1_000f).heights(1_000f))
        assertEquals(PaneLayout(), PaneLayout(Float.NaN, 1f).valid())
        assertEquals(OverlayAnchor(200, 40), OverlayPositioning.clamp(500, -10, 500, 800, 300, 200, 40))
        assertEquals(OverlayAnchor(0, 40), OverlayPositioning.clamp(-5, 900, 200, 100, 300, 200, 40))
        assertEquals(100, OverlayPositioning.clampHeight(50, 800, 600, 160, 100))
    }
}
