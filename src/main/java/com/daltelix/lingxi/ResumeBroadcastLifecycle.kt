/*
 * Forwards each SuggestionLifecycle update to RecordingService.broadcastAdviceLifecycle as a
 * function value.
 */
package com.daltelix.lingxi

internal class ResumeBroadcastLifecycle(
    private val receiver: RecordingService,
) : (SuggestionLifecycle) -> Unit {
    override fun invoke(update: SuggestionLifecycle) = receiver.broadcastAdviceLifecycle(update)
}
