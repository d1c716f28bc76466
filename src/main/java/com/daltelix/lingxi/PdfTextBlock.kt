/*
 * A text line with heading level (0 for none) and bold ranges.
 */
package com.daltelix.lingxi

data class PdfTextBlock(
    val text: String,
    val heading: Int = 0,
    val bold: List<IntRange> = emptyList()
)
