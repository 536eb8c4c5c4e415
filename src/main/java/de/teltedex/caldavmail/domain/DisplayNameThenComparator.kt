/*
 * Orders calendars by the wrapped comparator first. Only on a tie does it compare display names
 * lowercased with Locale.ROOT.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale

internal class DisplayNameThenComparator<T>(
    private val previous: Comparator<CalendarCollection>
) : Comparator<CalendarCollection> {
    override fun compare(a: CalendarCollection, b: CalendarCollection): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.displayName.lowercase(Locale.ROOT), b.displayName.lowercase(Locale.ROOT))
}
