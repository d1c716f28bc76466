/*
 * Caches model catalog snapshots in private `SharedPreferences`, one JSON string per scope key.
 * `save` stamps the current time, encodes the snapshot and returns it. `load` decodes the stored
 * string and yields null when nothing is stored or the string cannot be parsed.
 */
package com.daltelix.lingxi

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class ModelCatalogCache(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences("model_catalog_cache", Context.MODE_PRIVATE)

    fun load(scope: String): ModelCatalogSnapshot? {
        val body = preferences.getString(scope, null) ?: return null
        // Any decoding exception becomes null, so a corrupt entry behaves like a cache miss.
        return runCatching { decode(body) }.getOrNull()
    }

    fun save(scope: String, models: List<ModelCatalogEntry>): ModelCatalogSnapshot {
        val snapshot = ModelCatalogSnapshot(models, System.currentTimeMillis())
        // `apply` persists asynchronously, but the returned snapshot is usable at once.
        preferences.edit().putString(scope, encode(snapshot)).apply()
        return snapshot
    }

    companion object {
        /**
         * Writes a `data` array of id/name objects that `decode` reads back through
         * `parseEntries`, so the two formats must stay in step.
         */
        internal fun encode(snapshot: ModelCatalogSnapshot): String {
            val models = JSONArray()
            snapshot.models.forEach { model ->
                models.put(
                    JSONObject()
                        .put("id", model.id)
                        .put("name", model.name)
                )
            }
            return JSONObject()
                .put("data", models)
                .put("updated_at", snapshot.updatedAt)
                .toString()
        }

        internal fun decode(body: String): ModelCatalogSnapshot {
            return ModelCatalogSnapshot(
                models = ModelCatalogClient.parseEntries(body),
                updatedAt = JSONObject(body).optLong("updated_at"),
            )
        }
    }
}
