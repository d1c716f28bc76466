/*
 * Holds speech-service and advice-provider credentials, and derives readiness flags from whether
 * the needed fields are non-blank; isAdviceReady uses the check for the provider chosen by
 * adviceProvider.
 */
package com.daltelix.lingxi

data class XfyunCredentials(
    val appId: String = "",
    val apiKey: String = "",
    val apiSecret: String = "",
    val deepSeekKey: String = "",
    val deepSeekModel: String = "deepseek-flash",
    val adviceProvider: AdviceProviderType = AdviceProviderType.DEEPSEEK,
    val compatibleUrl: String = "",
    val compatibleKey: String = "",
    val compatibleModel: String = "gpt-5.6-sol",
    val compatibleReasoningEffort: String = "low",
) {
    /**
     * Whitespace-only values count as missing, because isNotBlank rejects them.
     */
    val isXfyunReady: Boolean
        get() = appId.isNotBlank() && apiKey.isNotBlank() && apiSecret.isNotBlank()

    val isDeepSeekReady: Boolean
        get() = deepSeekKey.isNotBlank()

    /**
     * compatibleModel has a non-blank default, so by default readiness hinges on URL and key.
     */
    val isCompatibleReady: Boolean
        get() = compatibleUrl.isNotBlank() && compatibleKey.isNotBlank() && compatibleModel.isNotBlank()

    val isAdviceReady: Boolean
        get() = when (adviceProvider) {
            AdviceProviderType.DEEPSEEK -> isDeepSeekReady
            AdviceProviderType.COMPATIBLE -> isCompatibleReady
        }
}
