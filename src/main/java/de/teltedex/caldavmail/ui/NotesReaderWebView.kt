package de.teltedex.caldavmail.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.WebView
import kotlin.math.abs

/**
 * The WebView of the notes reader. A horizontal fling reports -1 (to the previous page) or 1 (to
 * the next) to the handler [swipe] returns; a null handler (reader disabled or disposed) ignores
 * it. Everything else (scrolling, taps that start editing) stays with the page.
 */
@SuppressLint("ViewConstructor")
class NotesReaderWebView(
    context: Context,
    private val swipe: () -> ((Int) -> Unit)?,
) : WebView(context) {
    private val gestures = GestureDetector(
        context,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                val start = e1 ?: return false
                val dx = e2.x - start.x
                // Mostly vertical flings scroll the page.
                if (abs(dx) < abs(e2.y - start.y) * 2 || abs(velocityX) < 600f) return false
                val handler = swipe() ?: return false
                handler(if (dx < 0) 1 else -1)
                return true
            }
        },
    )

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        return super.onTouchEvent(event)
    }
}
