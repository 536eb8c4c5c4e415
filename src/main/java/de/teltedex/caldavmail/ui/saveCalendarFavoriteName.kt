package de.teltedex.caldavmail.ui

/**
 * A calendar's own display name, kept on this device only: team calendars, account calendars and
 * device calendars all store theirs by id in [CalendarFavoriteNames], where an empty name removes it.
 */
internal suspend fun saveCalendarFavoriteName(id: String, name: String) {
    CalendarFavoriteNames.save(id, name)
}
