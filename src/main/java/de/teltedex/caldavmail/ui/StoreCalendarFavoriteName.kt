/*
 * Saves a favorite name for the option, keyed by its id.
 */
package de.teltedex.caldavmail.ui

private suspend fun storeCalendarFavoriteName(option: AccountCalendarOption, name: String) {
    saveCalendarFavoriteName(option.id, name)
}
