/*
 * Sealed variants let a caller match exhaustively on what happened, and each case carries only the
 * data its outcome produces, such as a provider, mappings or a remote version.
 */
package de.teltedex.caldavmail.domain

/** Outcome of an operation applied to a DAV device. */
sealed interface DavDeviceReceipt {
    data class ContainerCreated(val provider: DavDeviceProvider) : DavDeviceReceipt
    /**
     * It carries no data, so one shared instance stands for every occurrence.
     */
    data object ContainerAbsent : DavDeviceReceipt
    data class Upserted(val mapping: DavDeviceMapping) : DavDeviceReceipt
    data class ResourceDeleted(val entityKey: String) : DavDeviceReceipt
    data class CalendarDirectionConfigured(val marker: String) : DavDeviceReceipt
    data class CalendarResourcePushed(val resourceId: String, val original: CalendarOriginalReference, val remoteVersion: String) : DavDeviceReceipt
    data class CalendarResourceUpserted(val resourceId: String, val mappings: List<DavDeviceMapping>) : DavDeviceReceipt
    /**
     * It has the same fields as CalendarResourcePushed, so only the variant's type tells the two
     * apart.
     */
    data class CalendarResourceCreated(
        val resourceId: String,
        val original: CalendarOriginalReference,
        val remoteVersion: String,
    ) : DavDeviceReceipt
    data class CalendarResourceDeleted(val resourceId: String) : DavDeviceReceipt
    data class NotApplied(val reasonKey: String) : DavDeviceReceipt
}
