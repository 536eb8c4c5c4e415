package de.teltedex.caldavmail.domain

/**
 * Carries the [reason] so the removal controls can tell a missing permission from a calendar that
 * changed since it was reviewed.
 */
class DeviceCalendarRemovalException(
    val reason: DeviceCalendarRemovalFailure,
) : IllegalStateException(reason.name)
