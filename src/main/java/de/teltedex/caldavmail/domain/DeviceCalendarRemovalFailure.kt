package de.teltedex.caldavmail.domain

/**
 * Why removing a plain device calendar did not happen; the settings show one text per reason.
 */
enum class DeviceCalendarRemovalFailure {
    UNSUPPORTED,
    PERMISSION,
    CHANGED,
    REJECTED,
    UNCONFIRMED,
}
