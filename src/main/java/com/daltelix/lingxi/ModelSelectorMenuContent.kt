/*
 * Builds the model selector's dropdown rows from the catalog list and the search query. It shows a
 * disabled row for a saved model that has no matching entry, a disabled placeholder when the
 * filter leaves nothing, and one row per matching entry. Clicking a row reports that entry's id
 * and closes the menu.
 */
package com.daltelix.lingxi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ModelSelectorMenuContent(
    private val model: String,
    private val selected: ModelCatalogEntry?,
    private val models: List<ModelCatalogEntry>,
    private val query: MutableState<String>,
    private val onModelChange: (String) -> Unit,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        val model = model
        val selected = selected
        // Shown only when a saved model name exists but no catalog entry was resolved for it, so
        // the current choice stays visible above the list.
        if (model.isNotBlank() && selected == null) {
            DropdownMenuItem(
                text = { SavedModelLabel(model) },
                onClick = {},
                enabled = false,
            )
        }
        // Case-insensitive substring match on the trimmed query, so an empty or all-space query
        // keeps every entry.
        val filteredModels = models.filter { entry ->
            entry.label.contains(query.value.trim(), ignoreCase = true)
        }
        if (filteredModels.isEmpty()) {
            DropdownMenuItem(
                text = { ModelListEmptyLabel(models) },
                onClick = {},
                enabled = false,
            )
        }
        filteredModels.forEach { item ->
            DropdownMenuItem(
                text = { ModelEntryLabel(item) },
                onClick = {
                    onModelChange(item.id)
                    expanded.value = false
                },
            )
        }
    }
}
