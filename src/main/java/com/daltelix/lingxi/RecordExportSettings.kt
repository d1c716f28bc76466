/*
 * Persists one user-chosen document-tree directory for exports in private SharedPreferences, along
 * with its display name. select takes a persistable read/write grant on the new tree, stores it
 * with commit, and only then releases the grant on the previously stored tree. If anything fails
 * after the grant, it gives the new grant back, unless that URI was already the stored one. clear
 * removes both keys before releasing the old grant. load reads the stored pair and, when no name
 * was kept, rebuilds one from the URI.
 */
package com.daltelix.lingxi

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract

class RecordExportSettings(context: Context) {

    private val appContext = context.applicationContext

    private val preferences =
        appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null when no non-blank URI is stored; a missing or blank name is replaced by
     * fallbackName, so a returned directory always carries a non-empty name.
     */
    fun load(): ExportDirectory? {
        val rawUri = preferences.getString(KEY_URI, null)
            ?.takeIf { it.isNotBlank() }
            ?: return null
        val uri = Uri.parse(rawUri)
        val displayName = preferences.getString(KEY_DISPLAY_NAME, null)
            ?.takeIf { it.isNotBlank() }
            ?: fallbackName(uri)

        return ExportDirectory(
            uri = uri,
            displayName = displayName
        )
    }

    fun select(uri: Uri): Result<ExportDirectory> {
        return runCatching {
            // Read before any change so the old grant can still be found and released once the new
            // choice is saved.
            val previousUri = load()?.uri

            // Set to true only after takePersistableUriPermission succeeds, so a failure in that
            // call never releases a grant that was not taken.
            var shouldRevokeNewGrantAfterFailure = false
            try {
                appContext.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                shouldRevokeNewGrantAfterFailure = true

                val directoryName = queryDisplayName(uri).ifBlank { fallbackName(uri) }
                val directory = ExportDirectory(
                    uri = uri,
                    displayName = directoryName
                )

                val saved = preferences
                    .edit()
                    .putString(KEY_URI, directory.uri.toString())
                    .putString(KEY_DISPLAY_NAME, directory.displayName)
                    .commit()

                // commit writes synchronously and returns false on failure; check turns that into
                // an exception so the catch block rolls back the new grant.
                check(saved) { "无法保存文件夹设置" }

                // Reselecting the same tree keeps its grant, because releasing it here would drop
                // the permission just taken.
                if (previousUri != null && previousUri != uri) {
                    // Release errors are swallowed so an already saved selection still returns
                    // success.
                    runCatching {
                        appContext.contentResolver.releasePersistableUriPermission(
                            previousUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }
                }

                directory
            } catch (error: Exception) {
                // When the new URI equals the stored one, its grant existed before this call and
                // must stay.
                if (shouldRevokeNewGrantAfterFailure && previousUri != uri) {
                    runCatching {
                        appContext.contentResolver.releasePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }
                }
                // Rethrown so the outer runCatching returns it as a failed Result.
                throw error
            }
        }
    }

    fun clear(): Result<Unit> {
        return runCatching {
            val previousUri = load()?.uri
            val saved = preferences
                .edit()
                .remove(KEY_URI)
                .remove(KEY_DISPLAY_NAME)
                .commit()

            // If the keys cannot be removed, the old grant is kept because the stored URI still
            // refers to it.
            check(saved) { "无法清除文件夹设置" }

            previousUri?.let { uri ->
                runCatching {
                    appContext.contentResolver.releasePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                }
            }
            Unit
        }
    }

    /**
     * Resolves the tree URI to its root document and reads that document's display name; yields an
     * empty string on a null cursor, no row or a null value, so callers can fall back with
     * ifBlank.
     */
    private fun queryDisplayName(uri: Uri): String {
        val documentUri = DocumentsContract.buildDocumentUriUsingTree(
            uri,
            DocumentsContract.getTreeDocumentId(uri)
        )
        val projection = arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME)

        return appContext.contentResolver
            .query(documentUri, projection, null, null, null)
            ?.use { cursor: Cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(0).orEmpty()
                } else {
                    ""
                }
            }
            .orEmpty()
    }

    private fun fallbackName(uri: Uri): String {
        // Keeps the text after the last colon, e.g. a segment "primary:Recordings" gives
        // "Recordings"; an empty result uses a fixed label.
        return Uri.decode(uri.lastPathSegment.orEmpty())
            .substringAfterLast(':')
            .ifBlank { "已选择的文件夹" }
    }

    private companion object {
        const val PREFERENCES_NAME = "record_export_settings"
        const val KEY_URI = "directory_uri"
        const val KEY_DISPLAY_NAME = "directory_name"
    }
}
