/*
 * Summarises one runtime pass: availability, attempt count, statuses by key, retry flag.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarRuntimeResult(
    val available: Boolean,
    val attempted: Int,
    val statuses: Map<String, DavDeviceCalendarRuntimeStatus>,
    val retryNeeded: Boolean,
)
