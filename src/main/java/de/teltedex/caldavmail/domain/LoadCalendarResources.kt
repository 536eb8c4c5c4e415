/*
 * Loads the resource inventory of one calendar for an account through defaultCalendarEventReader.
 */
package de.teltedex.caldavmail.domain

internal suspend fun loadCalendarResources(
    account: AccountDraft,
    calendar: CalendarCollection,
): List<CalDavResource> = defaultCalendarEventReader().loadResourceInventory(account, calendar)
