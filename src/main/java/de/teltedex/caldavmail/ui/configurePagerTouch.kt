package de.teltedex.caldavmail.ui

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.webkit.WebView
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

/**
 * Shares a page's gestures between its WebView and the pager: a horizontal drag swipes to the
 * neighbouring message, a vertical drag scrolls the page, and a pinch or a zoomed-in page keeps
 * every gesture in the WebView (it pans sideways instead of leaving the message). The WebView
 * still gets every event; the listener only decides whether the pager may take them.
 */
@SuppressLint("ClickableViewAccessibility")
internal fun configurePagerTouch(webView: WebView, pager: ViewPager2, renderState: HtmlRenderState, density: Float) {
    val slop = 8f * density.coerceAtLeast(.1f)
    webView.setOnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                renderState.touchDownX = event.x
                renderState.touchDownY = event.y
                renderState.multiTouchSeen = false
                renderState.horizontalSwipeDetected = false
                renderState.verticalGestureDetected = false
                renderState.webViewGestureStarted = false
                @Suppress("DEPRECATION")
                renderState.currentScale = webView.scale
                renderState.userHasZoomed = renderState.initialScale > 0f &&
                    renderState.currentScale > renderState.initialScale * 1.01f
                pager.isUserInputEnabled = !renderState.userHasZoomed
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                renderState.multiTouchSeen = true
                renderState.webViewGestureStarted = true
                pager.isUserInputEnabled = false
                view.parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> if (
                !renderState.multiTouchSeen && !renderState.horizontalSwipeDetected && !renderState.verticalGestureDetected
            ) {
                val dx = abs(event.x - renderState.touchDownX)
                val dy = abs(event.y - renderState.touchDownY)
                if (dx > slop && dx > dy) {
                    renderState.horizontalSwipeDetected = !renderState.userHasZoomed
                    renderState.webViewGestureStarted = renderState.userHasZoomed
                } else if (dy > slop) {
                    renderState.verticalGestureDetected = true
                    renderState.webViewGestureStarted = true
                    view.parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pager.isUserInputEnabled = true
        }
        false
    }
}
