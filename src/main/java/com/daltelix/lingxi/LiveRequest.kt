/*
 * A handle whose cancel() stops a live request; NONE does nothing.
 */
package com.daltelix.lingxi

fun interface LiveRequest {
    fun cancel()

    companion object {
        val NONE: LiveRequest = LiveRequest {}
    }
}
