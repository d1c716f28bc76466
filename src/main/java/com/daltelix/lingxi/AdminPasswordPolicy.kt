/*
 * Strips admin passwords down to ASCII letters and digits, and checks their length and character
 * mix.
 */
package com.daltelix.lingxi

object AdminPasswordPolicy {
    const val MIN_LENGTH = 8
    const val MAX_LENGTH = 128

    fun sanitize(value: String): String = buildString {
        value.forEach { character ->
            if (character in '0'..'9' || character in 'A'..'Z' || character in 'a'..'z') {
                append(character)
            }
        }
    }

    /**
     * Needs 8 to 128 characters, all ASCII letters or digits, with at least one of each:
     * "abc12345" passes and "abcdefgh" fails.
     */
    fun isValid(value: String): Boolean = value.length in MIN_LENGTH..MAX_LENGTH &&
        value.any { it in '0'..'9' } &&
        value.any { it in 'A'..'Z' || it in 'a'..'z' } &&
        value.all { it in '0'..'9' || it in 'A'..'Z' || it in 'a'..'z' }
}
