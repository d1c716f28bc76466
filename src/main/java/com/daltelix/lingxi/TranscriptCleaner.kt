/*
 * Normalises speech-recognition text for display by collapsing whitespace, duplicate punctuation,
 * stuttered words and filler sounds, then fixing a few fixed misspellings. Partial results keep
 * discourse words such as 这个 or 然后. Final results also drop these words at the start and after
 * sentence-ending marks. The replacements run in a fixed order, because each step works on the
 * previous step's output.
 */
package com.daltelix.lingxi

object TranscriptCleaner {
    private val leadingFillers = Regex("^(?:嗯+|呃+|额+|啊+|唔+)[，,、：: ]*")
    /**
     * Collapses a run of the same mark, so "，，，" becomes "，". Mixed marks such as "，。" are left
     * alone.
     */
    private val punctuationDuplicates = Regex("([，。！？；：、,.!?;:])\\1+")
    /**
     * Collapses stutters, so "我我我" becomes "我".
     */
    private val repeatedWord = Regex("(我|我们|你|你们|他|她|它|就是|然后|所以|但是)\\1+")
    /**
     * The lookahead removes the filler but keeps the punctuation after it.
     */
    private val fillerBeforePunctuation = Regex("(?:嗯|呃|额|啊|唔)(?=[，。！？；：、,.!?;:])")
    private val finalLeadingDiscourse = Regex("^(?:这个|那个|就是|然后|其实)[，,、 ]*")
    private val sentenceLeadingFillers = Regex("([。！？；：])\\s*(?:这个|那个|就是|然后|其实)[，,、 ]*")
    /**
     * Insertion order matters: "迅飞语音转化" first becomes "讯飞语音转化" and then "讯飞语音转写".
     */
    private val safeCorrections = linkedMapOf(
        "迅飞" to "讯飞", "讯飞语音转化" to "讯飞语音转写", "语音转化" to "语音转写", "灵息" to "灵犀"
    )

    fun cleanPartial(text: String): String = normalize(text, removeDiscourseFillers = false)
    fun cleanFinal(text: String): String = normalize(text, removeDiscourseFillers = true)

    private fun normalize(text: String, removeDiscourseFillers: Boolean): String {
        var result = text.trim().replace(Regex("\\s+"), " ")
        result = punctuationDuplicates.replace(result, "$1")
        result = repeatedWord.replace(result) { it.groupValues[1] }
        result = fillerBeforePunctuation.replace(result, "")
        result = leadingFillers.replace(result, "")
        if (removeDiscourseFillers) {
            result = finalLeadingDiscourse.replace(result, "")
            result = sentenceLeadingFillers.replace(result, "$1")
        }
        safeCorrections.forEach { (wrong, correct) -> result = result.replace(wrong, correct) }
        // Removing fillers can leave a leading comma or stop, so it is stripped. Leading ! and ?
        // are kept.
        return result.trim().trimStart('，', '。', '、', '；', '：', ',', '.', ';', ':')
    }
}
