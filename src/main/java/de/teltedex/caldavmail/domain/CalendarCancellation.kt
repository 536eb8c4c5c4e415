/*
 * Holds the sequence, timestamp and optional comment of a cancelled event.
 */
package de.teltedex.caldavmail.domain

data class CalendarCancellation(
  val sequence: Int,
  val stamp: String,
  val comment: String = "",
)
