/*
 * Selected mail ids plus the anchor id that shift-range selection extends from.
 */
package de.teltedex.caldavmail.ui

data class DesktopMailSelection(
    val ids: Set<String>,
    val anchor: String?
)
