/*
 * Accepts automatic advice only when it is flagged to suggest, has non-blank advice, has display
 * text of at most 180 characters, and is no near-repeat of any recent text, comparing letters and
 * digits only.
 */
package com.daltelix.lingxi

object AutoAdviceQuality {
    fun accepts(response: AdviceResponse, recent: List<String>): Boolean {
        val candidate = response.displayText()
        if (!response.shouldSuggest || response.advice.isBlank() || candidate.length > 180) return false
        val candidateTokens = candidate.filter { it.isLetterOrDigit() }
        if (candidateTokens.isEmpty()) return false
        val candidateGrams = candidateTokens.windowed(2).toSet()
        // Reject advice identical or too similar (by character bigram overlap) to recent advice.
        return recent.none { previous ->
            val previousTokens = previous.filter { it.isLetterOrDigit() }
            if (candidateTokens == previousTokens) true else {
                val previousGrams = previousTokens.windowed(2).toSet()
                if (candidateGrams.isEmpty() || previousGrams.isEmpty()) false else {
                    val overlap = candidateGrams.intersect(previousGrams).size.toDouble() /
                        maxOf(candidateGrams.size, previousGrams.size).toDouble()
                    // Example: "abcd" gives ab, bc, cd and "abce" gives ab, bc, ce, so overlap is
                    // 2/3 and the candidate passes.
                    overlap >= 0.80
                }
            }
        }
    }
}
