package de.teltedex.caldavmail.domain

/** Use the factory's remote when it yields one, otherwise the source's remote for the binding. */
fun davDeviceCalendarCreateExecutor(
    remoteFactory: (
        suspend (
            DavDeviceBinding,
            DavDeviceOperation,
        ) -> DavDeviceCalendarRemote?
    )?,
    create: DavDeviceCalendarCreate,
): suspend (
    DavDeviceBinding,
    DavDeviceOperation,
) -> DavDeviceCalendarRemote = { binding, operation ->
    remoteFactory?.invoke(binding, operation)
        ?: create.source.remote(binding.id, operation)
}
