/*
 * Pairs an export location's Uri with the name shown for it.
 */
package com.daltelix.lingxi

import android.net.Uri

data class ExportDirectory(
    val uri: Uri,
    val displayName: String
)
