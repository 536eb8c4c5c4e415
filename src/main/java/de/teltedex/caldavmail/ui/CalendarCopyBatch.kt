package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.newCalendarRecordId

/**
 * Copies one source event onto several dates, each under a fresh uid.
 */
class CalendarCopyBatch(private val newUid: () -> String = ::newCalendarRecordId) {
    private var source: CalendarEvent? = null
    private val unconfirmed = mutableMapOf<String, CalendarEvent>()
    fun hasUnconfirmedCopy(date: String): Boolean = date in unconfirmed
    // A copy stays cached per date until it has been persisted, so a retry reuses the same uid.
    suspend fun saveDate(date: String, prepare: suspend () -> CalendarEvent, startTime: String? = null, persist: suspend (CalendarEvent) -> Unit) {
        // Prepare runs once per batch; if it throws, source stays null and the next call prepares
        // again.
        val copy = unconfirmed[date] ?: (source ?: prepare().also { source = it }).copyToCalendarDate(date, newUid(), startTime).also { unconfirmed[date] = it }
        // If persist throws, the date stays unconfirmed.
        persist(copy); unconfirmed.remove(date)
    }
}
