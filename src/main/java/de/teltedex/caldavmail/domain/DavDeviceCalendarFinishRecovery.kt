package de.teltedex.caldavmail.domain

// Dispatch handler used while finishing a recovery; it must never be invoked.
private val DavDeviceCalendarFinishRecovery: suspend (
    DavDeviceBinding,
    DavDeviceOperation,
) -> Unit = { _, _ ->
    error("Recovery must not dispatch")
}
