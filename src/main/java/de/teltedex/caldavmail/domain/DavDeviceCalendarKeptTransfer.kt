/*
 * Carries one request's id and version, its kept plan, an optional outgoing update and three
 * native string maps, the last empty by default.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarKeptTransfer(
    val requestId: String,
    val requestVersion: String,
    val plan: DavDeviceCalendarKeptPlan,
    val outgoing: DavDeviceCalendarOriginalUpdate?,
    val nativeTargets: Map<String, String>,
    val nativeBefore: Map<String, String>,
    val nativeCreates: Map<String, String> = emptyMap()
)
