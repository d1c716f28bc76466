/*
 * Wraps RecordingService.finalizeRecord as a no-argument function value that calls it on each
 * invoke.
 */
package com.daltelix.lingxi

internal class FinalizeRecordFunction(
    private val receiver: RecordingService,
) : () -> Unit {
    override fun invoke() = receiver.finalizeRecord()
}
