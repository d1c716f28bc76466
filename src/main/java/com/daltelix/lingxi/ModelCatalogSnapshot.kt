/*
 * Pairs a list of catalog entries with the Long time of its update.
 */
package com.daltelix.lingxi

data class ModelCatalogSnapshot(val models: List<ModelCatalogEntry>, val updatedAt: Long)
