package de.teltedex.caldavmail.domain

/**
 * Carries the [failure] so the removal controls can tell a missing permission from a calendar that
 * changed since it was reviewed.
 */
class DeviceCalendarRemovalException(
    val failure: DeviceCalendarRemovalFailure,
) : IllegalStateException(failure.name)
