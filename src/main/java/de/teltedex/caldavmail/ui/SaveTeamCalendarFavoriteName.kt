/*
 * Passes the id and name unchanged to saveCalendarFavoriteName.
 */
package de.teltedex.caldavmail.ui

internal suspend fun saveTeamCalendarFavoriteName(id: String, name: String) {
    saveCalendarFavoriteName(id, name)
}
