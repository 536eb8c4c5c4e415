/*
 * Exposes defaultCalendarEventStore as a no-argument function value returning a
 * CalendarEventStore.
 */
package de.teltedex.caldavmail.domain

internal object DefaultCalendarEventStoreFactory : () -> CalendarEventStore {
    override fun invoke(): CalendarEventStore = defaultCalendarEventStore()
}
