package de.teltedex.caldavmail.ui

import kotlin.math.roundToInt

/** The element the native reader header lies over; synchronizeReaderHeaderSpacer resizes it. */
internal const val READER_HEADER_SPACER_ID = "morga-reader-header-spacer"

/**
 * Writes the reader's metrics into a prepared document before it is loaded, so the page lays
 * itself out once: a device-width viewport becomes the pager's width in CSS pixels (a page bound
 * before the pager is laid out would otherwise start at zero width), the text scale becomes the
 * document's own text size adjustment (the WebView's textZoom stays at 100), and a spacer of the
 * native header's height opens the body, so the header covers no text until the page scrolls.
 */
internal fun String.withStaticReaderHeaderMetrics(
    viewportWidthDp: Float,
    textZoomPercent: Int,
    nativeHeaderHeightDp: Float? = null,
): String {
    val width = viewportWidthDp.roundToInt().coerceAtLeast(1)
    val scale = textZoomPercent.coerceIn(80, 150)
    var document = replaceFirst("width=device-width", "width=$width")
    val metrics = "<style>html { -webkit-text-size-adjust: $scale% !important; text-size-adjust: $scale% !important; }</style>"
    document = if ("</head>" in document) document.replaceFirst("</head>", "$metrics</head>") else metrics + document
    val spacerHeight = nativeHeaderHeightDp ?: return document
    val spacer = """<div id="$READER_HEADER_SPACER_ID" style="height:${"%.1f".format(java.util.Locale.ROOT, spacerHeight)}px"></div>"""
    val body = Regex("""(?is)<body\b[^>]*>""").find(document)
    return if (body == null) spacer + document else document.replaceRange(body.range.last + 1, body.range.last + 1, spacer)
}
