package de.teltedex.caldavmail.ui

/**
 * Holds a piece of plain text, with an optional url that defaults to null.
 */
internal data class PlainTextPart(val text: String, val url: String? = null)
