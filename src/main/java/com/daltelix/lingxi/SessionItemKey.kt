/*
 * Turns a per-session key function into a lookup by index over the given list.
 */
package com.daltelix.lingxi

class SessionItemKey(
    private val key: (DocumentSession) -> Long,
    private val items: List<DocumentSession>,
) : (Int) -> Long {
    override fun invoke(index: Int): Long = key(items[index])
}
