package com.daltelix.lingxi

/** Top-left corner of an overlay window, in the window manager's pixels. */
data class OverlayAnchor(val x: Int, val y: Int)
