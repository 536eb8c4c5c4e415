package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceCalendarSyncResult

/** The direction flow helpers report a result first and the callback second. */
internal fun reportDirectionResult(value: DavDeviceCalendarSyncResult, onProblems: (List<String>) -> Unit) =
    davDeviceCalendarDirectionResult(onProblems, value)
