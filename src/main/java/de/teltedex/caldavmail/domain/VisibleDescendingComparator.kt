/*
 * Orders visible calendars before hidden ones. Ties return zero.
 */
package de.teltedex.caldavmail.domain

internal class VisibleDescendingComparator<T> : Comparator<CalendarCollection> {
    override fun compare(a: CalendarCollection, b: CalendarCollection): Int =
        compareValues(b.isVisible, a.isVisible)
}
