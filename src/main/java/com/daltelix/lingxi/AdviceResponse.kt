/*
 * Holds a parsed advice reply and renders it as text: contentText builds the body, and displayText
 * adds a risk line when relevant.
 */
package com.daltelix.lingxi

data class AdviceResponse(
    val advice: String,
    val watch: String,
    val title: String = "现场建议",
    val riskLevel: AdviceRiskLevel = AdviceRiskLevel.NORMAL,
    val riskReason: String = "",
    val talkingPoints: List<String> = emptyList(),
    val nextStep: String = "",
    val triggerReason: String = "",
    val shouldSuggest: Boolean = true
) {
    /**
     * Builds the advice, then at most three bullets under a heading, then the next step; the outer
     * trim drops the trailing newline.
     */
    fun contentText(): String = buildString {
        append(advice.trim())
        if (talkingPoints.isNotEmpty()) {
            append('\n')
            append('\n')
            append("可补充：")
            append('\n')
            talkingPoints.take(3).forEach { point ->
                append("• $point")
                append('\n')
            }
        }
        if (nextStep.isNotBlank()) {
            append('\n')
            append("下一步：$nextStep")
            append('\n')
        }
    }.trim()

    fun displayText(): String = buildString {
        // With NOTICE and no reason, this gives 风险：留意 and a blank line before the content.
        if (riskLevel != AdviceRiskLevel.NORMAL || riskReason.isNotBlank()) {
            append("风险：${riskLevel.displayName}")
            if (riskReason.isNotBlank()) {
                append(" · ").append(riskReason)
            }
            append('\n')
            append('\n')
        }
        append(contentText())
    }.trim()
}
