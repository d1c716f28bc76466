/*
 * Turns a per-session content-type function into a lookup by index over the given list.
 */
package com.daltelix.lingxi

class SessionItemContentType(
    private val contentType: (DocumentSession) -> String,
    private val items: List<DocumentSession>,
) : (Int) -> String {
    override fun invoke(index: Int): String = contentType(items[index])
}
