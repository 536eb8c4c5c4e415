/*
 * Lazily builds one shared runtime from default bindings, containers, a supplier of listed
 * accounts and the sync cadence.
 */
package de.teltedex.caldavmail.domain

fun defaultDavDeviceCalendarRuntime(): DavDeviceCalendarRuntime = davDeviceCalendarRuntime
private val davDeviceCalendarRuntime: DavDeviceCalendarRuntime by lazy {
    DavDeviceCalendarRuntime(
        defaultDavDeviceBindings(),
        defaultDavDeviceContainers(),
        { defaultAccountStore().list() },
        davSyncCadence,
    )
}
