/*
 * Holds the mutable state of one rendered HTML document. It keeps the height, action, navigation
 * and page-lifecycle callbacks, the load and image flags, touch-gesture tracking, and the scale
 * values.
 */
package de.teltedex.caldavmail.ui

/**
 * Only documentHash is required. The callbacks start null, the flags false and the scales zero
 * until they are set.
 */
internal data class HtmlRenderState(
    val documentHash: Int,
    var measurementGeneration: Int = 0,
    var density: Float = 1f,
    var onHeightChanged: ((Int) -> Unit)? = null,
    var onAction: ((String) -> Unit)? = null,
    var onNavigateMessage: ((Int) -> Unit)? = null,
    var onPageCommitted: (() -> Unit)? = null,
    var onPageFinished: (() -> Unit)? = null,
    var onLayoutStable: (() -> Unit)? = null,
    var pageCommitted: Boolean = false,
    var pageFinished: Boolean = false,
    var imagesEnabled: Boolean = false,
    var touchDownX: Float = 0f,
    var touchDownY: Float = 0f,
    var multiTouchSeen: Boolean = false,
    var horizontalSwipeDetected: Boolean = false,
    var verticalGestureDetected: Boolean = false,
    var webViewGestureStarted: Boolean = false,
    var initialScale: Float = 0f,
    var currentScale: Float = 0f,
    var userHasZoomed: Boolean = false
)
