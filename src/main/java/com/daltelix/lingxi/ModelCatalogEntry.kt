/*
 * A model id with an optional name; label gives name（id） only when the two differ.
 */
package com.daltelix.lingxi

data class ModelCatalogEntry(
    val id: String,
    val name: String = "",
) {
    val label: String
        get() = if (name.isNotBlank() && name != id) "$name（$id）" else id
}
