/*
 * Runs without Robolectric: a gateway object records every visible flag passed to setVisible.
 * CalendarVisibilityToggle is invoked once on a calendar marked visible, and the test expects
 * exactly one call, with false.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CalendarVisibilityToggleTest {
    @Test
    fun aVisibleCalendarIsHidden() = runBlocking {
        val passed = mutableListOf<Boolean>()
        val gateway = object : DeviceCalendarGateway {
            override suspend fun hasPermission() = true
            override suspend fun requestPermission() = true
            override suspend fun calendars() = emptyList<CalendarCollection>()
            // Each call appends its flag, so the final list shows both how often setVisible ran
            // and what it received.
            override suspend fun setVisible(calendar: CalendarCollection, visible: Boolean) = passed.add(visible)
            override suspend fun load(calendar: CalendarCollection, fromEpochMillis: Long, toEpochMillis: Long) = emptyList<CalendarEvent>()
            // Fails the test if the toggle tries to create an event.
            override suspend fun create(calendar: CalendarCollection, title: String, location: String, startEpochMillis: Long, endEpochMillis: Long): CalendarEvent = error("unused")
        }
        val calendar = CalendarCollection("content://calendar/1", "Telefon", isVisible = true)
        // The toggle is an object invoked as a function; the account string and calendar are
        // wrapped in the option it takes.
        CalendarVisibilityToggle(gateway, AccountCalendarOption("@device.local", calendar))()
        assertEquals(listOf(false), passed)
    }
}
