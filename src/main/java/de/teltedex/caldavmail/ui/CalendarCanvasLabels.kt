/*
 * Carries the localized strings and pixel font sizes that the canvas grid draws with.
 */
package de.teltedex.caldavmail.ui

data class CalendarCanvasLabels(
    val i18n: MorgaI18n,
    val tasks: String,
    val allDay: String,
    val newEvent: String,
    val edit: String,
    val start: String,
    val end: String,
    val rulerFont: Float,
    val eventFont: Float,
    val barFont: Float,
)
