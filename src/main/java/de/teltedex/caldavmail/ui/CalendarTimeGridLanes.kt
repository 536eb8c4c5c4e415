/*
 * Bundles an integer all-day maximum, an optional selected lane and an undated-visibility flag,
 * private to this file.
 */
package de.teltedex.caldavmail.ui

private data class CalendarTimeGridLanes(
    val allDayMaximum: Int,
    val selectedLane: Int?,
    val showUndated: Boolean
)
