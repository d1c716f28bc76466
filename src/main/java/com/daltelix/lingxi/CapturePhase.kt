/*
 * Names the five states a capture can be in.
 */
package com.daltelix.lingxi

enum class CapturePhase {
    IDLE,
    RECORDING,
    PAUSING,
    PAUSED,
    ENDING
}
