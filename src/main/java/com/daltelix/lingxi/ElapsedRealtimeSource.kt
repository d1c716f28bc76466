/*
 * Supplies the current SystemClock.elapsedRealtime reading as a plain no-argument Long function.
 */
package com.daltelix.lingxi

import android.os.SystemClock

internal object ElapsedRealtimeSource : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
