/*
 * Holds a zone label with start and end times and their offsets.
 */
package de.teltedex.caldavmail.domain

data class ContactPlanningClock(val zoneLabel: String, val start: String, val end: String, val startOffset: String, val endOffset: String)
