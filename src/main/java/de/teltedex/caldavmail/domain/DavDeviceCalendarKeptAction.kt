package de.teltedex.caldavmail.domain

/**
 * Possible actions for a kept item, from unchanged through conflict.
 */
enum class DavDeviceCalendarKeptAction {
    UNCHANGED,
    CHECKPOINT_ONLY,
    TO_DAV,
    TO_NATIVE,
    MERGE,
    CONFLICT
}
