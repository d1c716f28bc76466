/*
 * Renders the exposed dropdown for choosing the output file type. A read-only text field shows the
 * current format's label and extension and anchors the menu, whose items come from
 * FormatDropdownItems. Both parts share formatId and formatExpanded, so the selection and the open
 * state stay in sync.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.FormatDropdownMenuBoxContent(
    formatId: MutableState<String>,
    formatExpanded: MutableState<Boolean>,
) {
    // Resolved from the stored id on every recomposition, so the field text follows the latest
    // selection.
    val format = SummaryOutputFormat.fromId(formatId.value)
    // Read-only field acting as the anchor of the format menu
    OutlinedTextField(
        value = "${format.label}（.${format.extension}）",
        onValueChange = {},
        readOnly = true,
        label = { Text("输出文件类型") },
        trailingIcon = { FormatTrailingIconContent(formatExpanded).Content() },
        modifier = Modifier.menuAnchor().fillMaxWidth(),
    )
    // Dismissing only closes the menu and leaves formatId unchanged.
    val onDismissFormatMenu = remember {
        { formatExpanded.value = false }
    }
    ExposedDropdownMenu(
        expanded = formatExpanded.value,
        onDismissRequest = onDismissFormatMenu,
    ) { FormatDropdownItems(formatId, formatExpanded) }
}
