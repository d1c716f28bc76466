/*
 * Background advice over other apps: the "灵" bubble, which a tap opens into a fixed-width window
 * with the latest advice and a double tap turns back into the app. Both are dragged within the
 * screen (OverlayPositioning.clamp); after a long press on the window's top bar a drag sets its
 * height (OverlayPositioning.clampHeight). Only the user collapses the window back to the bubble.
 */
package com.daltelix.lingxi

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Keeps two overlay views and their layout params, with at most one attached at a time. The
 * attached view is tracked in shown, and every switch goes through attach, which removes the
 * current view first. The context must be allowed to add TYPE_APPLICATION_OVERLAY windows, or
 * addView fails.
 */
internal class AdviceOverlay(private val context: Context) {
    private val windows = context.getSystemService(WindowManager::class.java)
    private val density = context.resources.displayMetrics.density
    private val bubble = TextView(context).apply {
        text = "灵"
        textSize = 22f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFF00796B.toInt())
        }
    }
    private val adviceText = TextView(context).apply {
        textSize = 15f
        setTextColor(0xFF202124.toInt())
        setPadding(dp(12), dp(8), dp(12), dp(12))
    }
    private val header = LinearLayout(context).apply {
        setBackgroundColor(0xFF00796B.toInt())
        setPadding(dp(12), dp(8), dp(12), dp(8))
        addView(TextView(context).apply {
            text = "军师建议"
            setTextColor(Color.WHITE)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addView(TextView(context).apply {
            text = "收起"
            setTextColor(Color.WHITE)
            // Collapsing reattaches the bubble at bubbleParams, where it was last left; the
            // panel's position stays in panelParams for the next time it opens.
            setOnClickListener { attach(bubble, bubbleParams) }
        })
    }
    private val panel = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(0xFFF1F3F4.toInt())
        addView(header)
        // Height 0 with weight 1 gives the scroll view whatever panel height the header leaves, so
        // a resize drag changes how much advice text is visible.
        addView(ScrollView(context).apply { addView(adviceText) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    }
    private val bubbleParams = params(dp(56), dp(56))
    /**
     * Both windows start at dp(16), dp(120); after that only panelParams.height changes size,
     * through the resize drag.
     */
    private val panelParams = params(dp(300), dp(240))
    private var shown: View? = null
    /**
     * Set by a long press on the header and cleared on the next ACTION_UP or ACTION_CANCEL on
     * either view, so it lasts for one gesture.
     */
    private var resizing = false

    init {
        drag(bubble, bubbleParams, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // The panel opens at the bubble's top-left corner. place then clamps it, since a
                // 300x240 dp panel can run off screen where a 56 dp bubble fit.
                panelParams.x = bubbleParams.x
                panelParams.y = bubbleParams.y
                // attach must come before place: place only updates the view held in shown, so a
                // detached panel would not get the clamped position.
                attach(panel, panelParams)
                place(panelParams)
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                hide()
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                // context such as the service.
                context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            }
        })
        // The header moves the panel, and its long press turns the rest of that gesture's scrolls
        // into height changes.
        drag(header, panelParams, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                resizing = true
            }
        })
    }

    /** Shows the newest advice: in the open window, or behind the bubble until it is tapped. */
    fun show(text: String) {
        adviceText.text = text
        // When the panel is open, it already shows the new text, so nothing is attached or moved.
        if (shown == null) attach(bubble, bubbleParams)
    }

    fun hide() {
        // removeView throws for a view that is not attached; shown is cleared either way.
        shown?.let { runCatching { windows.removeView(it) } }
        shown = null
    }

    private fun attach(view: View, params: WindowManager.LayoutParams) {
        hide()
        windows.addView(view, params)
        shown = view
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun drag(view: View, params: WindowManager.LayoutParams, gestures: GestureDetector.SimpleOnGestureListener) {
        val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector receive the rest of the gesture.
            override fun onDown(e: MotionEvent) = true
            override fun onSingleTapConfirmed(e: MotionEvent) = gestures.onSingleTapConfirmed(e)
            override fun onDoubleTap(e: MotionEvent) = gestures.onDoubleTap(e)
            override fun onLongPress(e: MotionEvent) = gestures.onLongPress(e)
            // dx and dy are distances since the previous scroll event and are positive when the
            // finger moves left or up. For example, a finger moving 30 px down gives dy = -30, so
            // y grows by 30.
            override fun onScroll(first: MotionEvent?, e: MotionEvent, dx: Float, dy: Float): Boolean {
                if (resizing) {
                    // Dragging up shrinks the window by dy. The result, the screen height, the
                    // current y, a 120 dp floor and a 24 dp margin go to
                    // OverlayPositioning.clampHeight.
                    params.height = OverlayPositioning.clampHeight(
                        params.height - dy.toInt(), screenHeight(), params.y, dp(120), dp(24),
                    )
                } else {
                    params.x -= dx.toInt()
                    params.y -= dy.toInt()
                }
                place(params)
                return true
            }
        })
        view.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) resizing = false
            detector.onTouchEvent(event)
        }
    }

    private fun place(params: WindowManager.LayoutParams) {
        // The returned anchor is written back into params, so the next drag continues from the
        // clamped spot and not from an off-screen value.
        val anchor = OverlayPositioning.clamp(
            params.x, params.y, context.resources.displayMetrics.widthPixels, screenHeight(), params.width, params.height, dp(24),
        )
        params.x = anchor.x
        params.y = anchor.y
        shown?.let { runCatching { windows.updateViewLayout(it, params) } }
    }

    private fun screenHeight() = context.resources.displayMetrics.heightPixels

    private fun params(width: Int, height: Int) = WindowManager.LayoutParams(
        width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
    ).apply {
        // TOP or START gravity makes x and y offsets from the top-left corner, which is what
        // OverlayAnchor holds.
        gravity = Gravity.TOP or Gravity.START
        x = dp(16)
        y = dp(120)
    }

    /**
     * Truncates toward zero: at density 2.75, dp(56) = 154 px and dp(24) = 66 px.
     */
    private fun dp(value: Int) = (value * density).toInt()
}
