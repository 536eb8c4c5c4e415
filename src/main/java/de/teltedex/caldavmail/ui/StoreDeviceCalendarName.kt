/*
 * Saves a calendar favorite name under the given id.
 */
package de.teltedex.caldavmail.ui

private suspend fun storeDeviceCalendarName(id: String, name: String) {
    saveCalendarFavoriteName(id, name)
}
