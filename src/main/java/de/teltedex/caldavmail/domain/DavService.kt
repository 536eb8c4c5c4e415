/*
 * Two DAV services, each pairing a fixed base URL with a suspending lookup function that takes a
 * string and may return null.
 */
package de.teltedex.caldavmail.domain

enum class DavService(
    val stratoUrl: String,
    val lookup: suspend (String) -> String?
) {
    CALENDAR("https://dav.webmail.strato.de/caldav/", ::lookupCalendarEndpoint),
    ADDRESS_BOOK("https://dav.webmail.strato.de/carddav/", ::lookupAddressBookEndpoint)
}
