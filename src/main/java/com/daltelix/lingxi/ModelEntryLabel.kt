/*
 * Renders a model catalog entry by its label text alone.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ModelEntryLabel(entry: ModelCatalogEntry) {
    Text(entry.label)
}
