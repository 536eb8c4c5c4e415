/*
 * Declares what a device calendar backend offers: permission handling, listing calendars and
 * setting their visibility, loading events in a time range, and writing events. Implementations
 * must supply load and create; removal, deletion and grid edits fail by default,
 * loadForPublication falls back to load, and save hands new events to create.
 */
package de.teltedex.caldavmail.domain

interface DeviceCalendarGateway {
    suspend fun hasPermission(): Boolean
    suspend fun requestPermission(): Boolean
    suspend fun calendars(): List<CalendarCollection>
    suspend fun setVisible(calendar: CalendarCollection, visible: Boolean): Boolean
    /**
     * Both removal steps throw a DeviceCalendarRemovalException with UNSUPPORTED unless an
     * implementation overrides them.
     */
    suspend fun reviewRemoval(calendar: CalendarCollection): DeviceCalendarRemovalTarget {
        throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.UNSUPPORTED)
    }
    suspend fun removeCalendar(target: DeviceCalendarRemovalTarget) {
        throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.UNSUPPORTED)
    }
    suspend fun load(
        calendar: CalendarCollection,
        fromEpochMillis: Long,
        toEpochMillis: Long
    ): List<CalendarEvent>
    suspend fun loadForPublication(
        calendar: CalendarCollection,
        from: Long,
        to: Long
    ): List<CalendarEvent> = load(calendar, from, to)
    suspend fun create(
        calendar: CalendarCollection,
        title: String,
        location: String,
        startEpochMillis: Long,
        endEpochMillis: Long
    ): CalendarEvent
    /**
     * A blank resourceId marks the event as new, so only its title, location and times reach
     * create; any other event makes error throw an IllegalStateException.
     */
    suspend fun save(calendar: CalendarCollection, event: CalendarEvent): CalendarEvent = if (
        event.resourceId.isBlank()
    ) {
        create(
            calendar = calendar,
            title = event.title,
            location = event.location,
            startEpochMillis = event.startEpochMillis,
            endEpochMillis = event.endEpochMillis
        )
    } else {
        error("Das Bearbeiten dieses Android-Termins wird nicht unterstützt.")
    }
    suspend fun delete(calendar: CalendarCollection, event: CalendarEvent): Unit =
        error("Das Löschen dieses Android-Termins wird nicht unterstützt.")

    /**
     * Like delete, this throws an IllegalStateException unless an implementation overrides it.
     */
    suspend fun editGridOccurrence(
        calendar: CalendarCollection,
        expected: CalendarEvent,
        proposal: CalendarEvent
    ): CalendarEvent = error("Dieser Gerätekalender unterstützt keine Rasterbearbeitung von Serienterminen.")
}
