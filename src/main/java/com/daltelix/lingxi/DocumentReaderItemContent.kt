/*
 * Renders one line of a session document as a lazy-list item, as selectable text. Transcript lines
 * are shown exactly as written. Other kinds get light markdown handling: headings become bold
 * titles, a trimmed "---" becomes a divider, and bullets get a "•" prefix before
 * styledMarkdownLine formats them.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class DocumentReaderItemContent(
    private val lines: List<String>,
    private val document: SessionDocument,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val line = lines[index]
        // Matches one to six '#' characters, whitespace, then the text. "## Plan" gives a
        // two-character group 1, so it uses titleLarge; "### Plan" uses titleMedium.
        val heading = if (document.kind != DocumentKind.TRANSCRIPT) Regex("""^(#{1,6})\s+(.*)$""").find(line) else null
        // Allows leading whitespace and '-', '*' or '+' before a space, so "  - item" is shown as
        // "• item".
        val bullet = if (document.kind != DocumentKind.TRANSCRIPT) Regex("""^\s*[-*+]\s+(.*)$""").find(line) else null
        when {
            heading != null -> {
                SelectionContainer {
                    Text(
                        text = heading.groupValues[2],
                        style = if (heading.groupValues[1].length <= 2) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }

            // The line is trimmed first, so an indented "  ---" still becomes a divider.
            document.kind != DocumentKind.TRANSCRIPT && line.trim() == "---" -> {
                HorizontalDivider()
            }

            else -> SelectionContainer {
                // Transcript text is wrapped without markdown parsing.
                Text(
                    text = if (document.kind == DocumentKind.TRANSCRIPT) buildAnnotatedString { append(line) } else styledMarkdownLine(if (bullet != null) "• ${bullet.groupValues[1]}" else line),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
    }
}
