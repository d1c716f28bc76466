/*
 * Turns saved settings into an advice client, choosing a DeepSeek or chat-completions backend by
 * the selected provider type. Both methods return null when the chosen backend is not configured.
 */
package com.daltelix.lingxi

object AdviceProviderFactory {
    fun create(settings: XfyunCredentials): AdviceProvider? {
        return when (settings.adviceProvider) {
            // A blank DeepSeek key yields null, so callers must handle a missing provider.
            AdviceProviderType.DEEPSEEK -> settings.deepSeekKey
                .takeIf { it.isNotBlank() }
                ?.let { DeepSeekClient(it, settings.deepSeekModel) }
            AdviceProviderType.COMPATIBLE -> {
                val compatible = settings
                // Only the isCompatibleReady flag decides between a client and null; key, model,
                // URL and reasoning effort are passed to the client as stored.
                if (compatible.isCompatibleReady) {
                    ChatCompletionsClient(
                        compatible.compatibleKey,
                        compatible.compatibleModel,
                        compatible.compatibleUrl,
                        compatible.compatibleReasoningEffort
                    )
                } else {
                    null
                }
            }
        }
    }

    /**
     * Applies the same rules as create to the same settings.
     */
    fun createForTest(settings: XfyunCredentials): AdviceProvider? {
        return when (settings.adviceProvider) {
            AdviceProviderType.DEEPSEEK -> settings.deepSeekKey
                .takeIf { it.isNotBlank() }
                ?.let { DeepSeekClient(it, settings.deepSeekModel) }
            AdviceProviderType.COMPATIBLE -> {
                if (settings.isCompatibleReady) {
                    ChatCompletionsClient(settings.compatibleKey, settings.compatibleModel, settings.compatibleUrl, settings.compatibleReasoningEffort)
                } else {
                    null
                }
            }
        }
    }
}
