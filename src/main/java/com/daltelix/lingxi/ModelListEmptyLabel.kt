/*
 * Picks the empty-list text, with one message for an empty catalog and another for a filter that
 * matches nothing.
 */
package com.daltelix.lingxi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ModelListEmptyLabel(models: List<ModelCatalogEntry>) {
    Text(if (models.isEmpty()) "获取成功后即可选择模型" else "没有匹配的模型")
}
