/*
 * Seeding either completes with a binding or is blocked with a reason key.
 */
package de.teltedex.caldavmail.domain

sealed interface DavDeviceCalendarSeedResult {
    data class Complete(val binding: DavDeviceBinding) : DavDeviceCalendarSeedResult
    data class Blocked(val reasonKey: String) : DavDeviceCalendarSeedResult
}
