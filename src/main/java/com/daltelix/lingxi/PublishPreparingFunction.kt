/*
 * Adapts RecordingService.publishPreparing into a function taking an AdviceRequest and forwards
 * each call unchanged.
 */
package com.daltelix.lingxi

internal class PublishPreparingFunction(
    private val receiver: RecordingService,
) : (AdviceRequest) -> Unit {
    override fun invoke(request: AdviceRequest) = receiver.publishPreparing(request)
}
