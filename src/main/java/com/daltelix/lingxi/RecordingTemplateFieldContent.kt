/*
 * Draws the meeting-template picker inside an exposed dropdown box: a read-only field showing the
 * selected template's label, and a menu listing every template. Picking an item writes its id to
 * the shared selectedId state and closes the menu. The field shows the selected constructor value
 * rather than selectedId, so its text changes only when a new selected template is supplied.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RecordingTemplateFieldContent(
    private val selected: RecordingSummaryTemplate,
    private val expanded: MutableState<Boolean>,
    private val selectedId: MutableState<String>,
) {
    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {
        val selected = selected
        // menuAnchor ties the field to the menu's position and width. readOnly with an empty
        // onValueChange means typing never changes the value; only a menu pick does.
        OutlinedTextField(
            value = selected.label,
            onValueChange = {},
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
            readOnly = true,
            label = { Text("会议模板") },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
            },
        )
        // heightIn caps the menu at 280 dp, so a long template list scrolls inside the menu
        // instead of filling the screen.
        ExposedDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
            modifier = Modifier.heightIn(max = 280.dp),
        ) {
            RecordingSummaryTemplate.entries.forEach { template ->
                DropdownMenuItem(
                    text = { Text(template.label) },
                    onClick = {
                        selectedId.value = template.id
                        expanded.value = false
                    },
                )
            }
        }
    }
}
