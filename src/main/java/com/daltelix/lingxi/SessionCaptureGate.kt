/*
 * Tracks a capture lifecycle through idle, recording, pausing, paused and ending phases, bumping a
 * generation counter on every transition. Callers keep the token returned by begin, pause, resume
 * or restart and later pass it to completePause or acceptsAudio; any transition in between makes
 * that token stale.
 */
package com.daltelix.lingxi

/** A monotonic ownership token: stale callbacks cannot write after pause or stop. */
internal class SessionCaptureGate {
    @Volatile var phase = CapturePhase.IDLE
        private set
    @Volatile var generation = 0L
        private set

    val capturing: Boolean get() = phase == CapturePhase.RECORDING

    @Synchronized fun begin(): Long? =
        if (phase == CapturePhase.IDLE) {
            phase = CapturePhase.RECORDING
            ++generation
        } else {
            null
        }

    /**
     * Pausing takes two steps: completePause settles into PAUSED only if nothing else changed the
     * generation in the meantime.
     */
    @Synchronized fun pause(): Long? = if (capturing) {
        phase = CapturePhase.PAUSING
        ++generation
    } else null

    @Synchronized fun completePause(token: Long): Boolean =
        if (phase == CapturePhase.PAUSING && token == generation) {
            phase = CapturePhase.PAUSED
            true
        } else {
            false
        }

    @Synchronized fun resume(): Long? =
        if (phase == CapturePhase.PAUSED) {
            phase = CapturePhase.RECORDING
            ++generation
        } else {
            null
        }

    @Synchronized fun resumeFailed() {
        phase = CapturePhase.PAUSED
        ++generation
    }

    @Synchronized fun end() {
        phase = CapturePhase.ENDING
        ++generation
    }

    @Synchronized fun finish() {
        phase = CapturePhase.IDLE
        ++generation
    }

    @Synchronized fun restart(): Long? = if (capturing) {
        ++generation
    } else null

    /**
     * Audio is refused for a stale token even while recording; for example, after restart moves
     * the generation from 3 to 4, token 3 is rejected.
     */
    fun acceptsAudio(token: Long): Boolean = capturing && generation == token
}
