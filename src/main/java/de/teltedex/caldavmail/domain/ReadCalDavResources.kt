package de.teltedex.caldavmail.domain

/** The bound collection's members with their ETags and calendar data, as the device bridge compares them. */
internal suspend fun readCalDavResources(account: AccountDraft, calendar: CalendarCollection): List<CalDavResource> =
    defaultCalendarEventReader().loadResourceInventory(account, calendar)
