/*
 * Carries one team calendar item's plaintext with its revision, format version and optional
 * original link and event.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarPayload(
    val id: String,
    val revision: Long,
    val plaintext: String,
    val formatVersion: Int = 1,
    val original: CalendarOriginalLink? = null,
    val originalEvent: CalendarEvent? = null,
) {
    /**
     * Replaces the generated data-class string so plaintext never reaches logs.
     */
    override fun toString(): String = "TeamCalendarPayload([redacted])"
}
