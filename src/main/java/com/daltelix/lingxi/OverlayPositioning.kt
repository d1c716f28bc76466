/*
 * Keeps an overlay window inside the viewport: clamp bounds its top-left anchor, and clampHeight
 * bounds its height below a given top edge.
 */
package com.daltelix.lingxi

object OverlayPositioning {
    fun clamp(
        x: Int,
        y: Int,
        viewportWidth: Int,
        viewportHeight: Int,
        windowWidth: Int,
        windowHeight: Int,
        safeTop: Int
    ): OverlayAnchor {
        val maxX = (viewportWidth - windowWidth).coerceAtLeast(0)
        // Flooring at safeTop keeps the range valid when the window is taller than the viewport,
        // e.g. viewport 800, window 900, safeTop 40 forces y to 40.
        val maxY = (viewportHeight - windowHeight).coerceAtLeast(safeTop)
        return OverlayAnchor(x.coerceIn(0, maxX), y.coerceIn(safeTop, maxY))
    }

    fun clampHeight(
        requestedHeight: Int,
        viewportHeight: Int,
        windowTop: Int,
        minimumHeight: Int,
        bottomMargin: Int
    ): Int {
        val maxHeight = (viewportHeight - windowTop - bottomMargin).coerceAtLeast(1)
        val minHeight = minimumHeight.coerceIn(1, maxHeight)
        return requestedHeight.coerceIn(minHeight, maxHeight)
    }
}
