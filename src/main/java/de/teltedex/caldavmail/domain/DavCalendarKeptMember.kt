/*
 * Ties a provider id to a common mapping and an accepted kept frame, either of which may be null.
 */
package de.teltedex.caldavmail.domain

class DavCalendarKeptMember(
    val providerId: String,
    val common: DavDeviceMapping?,
    val accepted: DavDeviceCalendarKeptFrame?,
)
