/*
 * Renders each timeline entry as a small primary-colored label above selectable text, with
 * dividers between entries. After the list it adds a labeled answer draft, but only when the draft
 * has content.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TimelineContent(timeline: List<SessionTimelineItem>, draft: String) {
  timeline.forEachIndexed { index, item ->
    Text(item.label, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
    SelectionContainer { Text(item.text, modifier = Modifier.padding(bottom = 4.dp)) }
    // Dividers go only between entries: with three items, indices 0 and 1 get one and index 2
    // (lastIndex) does not.
    if (index < timeline.lastIndex) HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
  }
  // Blank or whitespace-only drafts show nothing, so no empty answer heading appears.
  if (draft.isNotBlank()) {
    Text("军师回答", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
    SelectionContainer { Text(draft) }
  }
}
