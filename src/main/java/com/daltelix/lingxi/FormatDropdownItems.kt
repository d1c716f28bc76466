/*
 * Builds one menu item for each SummaryOutputFormat entry. Picking an item writes its id into the
 * shared formatId state and closes the menu.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.FormatDropdownItems(
    formatId: MutableState<String>,
    formatExpanded: MutableState<Boolean>,
) {
    SummaryOutputFormat.entries.forEach { format ->
        val onSelectFormat = remember(formatId, format) {
            { formatId.value = format.id; formatExpanded.value = false }
        }
        DropdownMenuItem(
            text = { FormatLabelContent(format).Content() },
            onClick = onSelectFormat,
        )
    }
}
