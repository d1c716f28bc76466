/*
 * Cleanup for the model selector's disposable effect: when disposed, it first marks the selector
 * as no longer mounted, then closes the catalog client, swallowing any exception that close
 * throws.
 */
package com.daltelix.lingxi

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.atomic.AtomicBoolean

private class ModelSelectorDisposeResult(
    private val mounted: AtomicBoolean,
    private val scope: DisposableEffectScope,
    private val client: ModelCatalogClient,
) : DisposableEffectResult {
    override fun dispose() {
        mounted.set(false)
        runCatching { client.close() }
    }
}
