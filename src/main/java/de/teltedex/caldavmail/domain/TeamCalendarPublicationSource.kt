package de.teltedex.caldavmail.domain

data class TeamCalendarPublicationSource(
    val id: String,
    val name: String,
    val deviceScoped: Boolean,
    val separate: Boolean = false,
    val load: suspend (fromEpochMillis: Long, untilEpochMillis: Long) -> List<CalendarEvent>,
) {
    /**
     * Half-open window: with from=0 and until=100, events ending at 0 or starting at 100 are
     * dropped.
     */
    suspend fun loadSnapshot(): List<CalendarEvent> {
        val (from, until) = currentCalendarPublicationWindow()
        // Events starting exactly at the window start are kept even when they have no duration.
        return load(from, until).filter { event ->
            (event.endEpochMillis > from || event.startEpochMillis == from) && event.startEpochMillis < until
        }
    }
}
