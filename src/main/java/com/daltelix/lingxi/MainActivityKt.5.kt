package com.daltelix.lingxi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Dialog for picking a summary template, an output format and optional focus text before generating a summary.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RecordingTemplateDialog(
    initial: RecordingSummaryTemplate,
    initialFormat: SummaryOutputFormat,
    onDismiss: () -> Unit,
    onStart: (RecordingSummaryTemplate, String, SummaryOutputFormat) -> Unit
) {
    // Selections are kept as ids and turned back into entries through fromId on each
    // recomposition. The initial values are read only on first composition, so later changes to
    // initial or initialFormat do not reset a choice already made.
    var selectedId by rememberSaveable { mutableStateOf(initial.id) }
    var focusText by rememberSaveable { mutableStateOf("") }
    // The menu open flags use plain remember, so after the activity is recreated both menus come
    // back closed while the chosen template, format and focus text are restored.
    var expanded by remember { mutableStateOf(false) }
    var formatId by rememberSaveable { mutableStateOf(initialFormat.id) }
    var formatExpanded by remember { mutableStateOf(false) }
    // The description shown under the template menu uses this value, so picking a new template
    // updates it on the same recomposition.
    val selected = RecordingSummaryTemplate.fromId(selectedId)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                onStart(RecordingSummaryTemplate.fromId(selectedId), focusText, SummaryOutputFormat.fromId(formatId))
            }) { Text("生成") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("生成模板") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("从原始转写生成独立总结，可换模板再次生成。", style = MaterialTheme.typography.bodySmall)
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded }
                ) {
                    // This field only displays the current choice. Typing is blocked and
                    // onValueChange ignores input, and menuAnchor positions the menu under it.
                    OutlinedTextField(
                        value = selected.name,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("总结模板") },
                        singleLine = true,
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth()
                    )
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        RecordingSummaryTemplate.entries.forEach { template ->
                            DropdownMenuItem(
                                text = { Text(template.name) },
                                onClick = {
                                    selectedId = template.id
                                    expanded = false
                                }
                            )
                        }
                    }
                }
                Text(selected.description, style = MaterialTheme.typography.bodySmall)
                ExposedDropdownMenuBox(
                    expanded = formatExpanded,
                    onExpandedChange = { formatExpanded = !formatExpanded }
                ) {
                    // The format is looked up again here so that the field label and its
                    // supporting text both follow the latest formatId.
                    val fmt = SummaryOutputFormat.fromId(formatId)
                    OutlinedTextField(
                        value = fmt.name,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("生成格式") },
                        supportingText = { Text(fmt.description) },
                        singleLine = true,
                        modifier = Modifier
                            .menuAnchor()
                            .fillMaxWidth()
                    )
                    ExposedDropdownMenu(expanded = formatExpanded, onDismissRequest = { formatExpanded = false }) {
                        SummaryOutputFormat.entries.forEach { format ->
                            DropdownMenuItem(
                                text = { Text(format.name) },
                                onClick = {
                                    formatId = format.id
                                    formatExpanded = false
                                }
                            )
                        }
                    }
                }
                // Input is cut to its first 1200 characters, so pasting 1500 keeps 1200 and the
                // counter reads 1200/1200. An empty field is passed to onStart as an empty string.
                OutlinedTextField(
                    value = focusText,
                    onValueChange = { focusText = it.take(1200) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("重点内容") },
                    placeholder = { Text("例如：待办、决策、背景、风险。留空则按模板默认。") },
                    supportingText = { Text("${focusText.length}/1200") },
                    minLines = 3
                )
            }
        }
    )
}
