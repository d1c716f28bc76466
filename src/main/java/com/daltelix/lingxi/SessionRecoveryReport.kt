/*
 * Pairs a list of files with failure and damaged-frame counts.
 */
package com.daltelix.lingxi

import java.io.File

data class SessionRecoveryReport(
    val files: List<File>,
    val failures: Int,
    val damagedFrames: Int
)
