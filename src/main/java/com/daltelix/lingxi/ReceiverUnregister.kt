/*
 * A disposal result that unregisters the given receiver from the context once its Compose effect
 * is disposed.
 */
package com.daltelix.lingxi

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverUnregister(
    private val context: Context,
    private val receiver: AuthenticatedLingXiReceiver,
) : DisposableEffectResult {
    override fun dispose() = context.unregisterReceiver(receiver)
}
