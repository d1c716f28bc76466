/*
 * Turns markdown into one block per line: heading markers are stripped and their level kept,
 * bullets get a dot prefix, --- lines become empty, and **bold** markers are removed with their
 * spans recorded.
 */
package com.daltelix.lingxi

object PdfTextBlocks {
    fun parse(markdown: String): List<PdfTextBlock> = markdown.lines().map { line ->
        val heading = Regex("""^(#{1,6})\s+(.*)$""").find(line)
        val bullet = Regex("""^\s*[-*+]\s+(.*)$""").find(line)
        val prefixed = when {
            heading != null -> heading.groupValues[2]
            bullet != null -> "• ${bullet.groupValues[1]}"
            line.trim() == "---" -> ""
            else -> line
        }
        val text = StringBuilder()
        val bold = mutableListOf<IntRange>()
        var cursor = 0
        Regex("""\*\*(.+?)\*\*""").findAll(prefixed).forEach { match ->
            text.append(prefixed.substring(cursor, match.range.first))
            // Ranges index the cleaned text, not the input: "a **b** c" gives "a b c" with bold
            // 2..2.
            val start = text.length
            text.append(match.groupValues[1])
            bold.add(start until text.length)
            cursor = match.range.last + 1
        }
        text.append(prefixed.substring(cursor))
        PdfTextBlock(text.toString(), heading?.groupValues?.get(1)?.length ?: 0, bold)
    }
}
