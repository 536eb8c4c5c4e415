/*
 * Sorts events that are not local series masters before masters, because false orders before true;
 * events of the same kind compare as equal.
 */
package de.teltedex.caldavmail.domain

import java.util.Comparator

private class LocalSeriesMasterLastComparator : Comparator<CalendarEvent> {
    override fun compare(a: CalendarEvent, b: CalendarEvent): Int {
        val aIsMaster = a.isLocalSeriesMaster()
        val bIsMaster = b.isLocalSeriesMaster()
        return compareValues(!aIsMaster, !bIsMaster)
    }
}
