/*
 * Fetches the collection's resources and maps each to a domain record of href, ETag and raw
 * iCalendar data.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader

internal suspend fun loadResourceInventory(
    draft: AccountDraft,
    collection: CalendarCollection,
): List<CalDavResource> = CalDavEventReader()
    .loadResourceInventory(draft.toProtocolSettings(), collection.url)
    .map { CalDavResource(href = it.href(), etag = it.etag(), icalendar = it.data()) }
