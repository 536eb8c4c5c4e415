/*
 * Bundles a device binding, an operation, local kept frames and a saved original document, and
 * toString keeps all of them out of logs.
 */
package de.teltedex.caldavmail.domain

class DavCalendarPendingImportRestoreProposal(
        val binding: DavDeviceBinding,
        val operation: DavDeviceOperation,
        val local: List<DavDeviceCalendarKeptFrame>,
        val saved: CalendarOriginalDocument,
) {
    override fun toString(): String = "DavCalendarPendingImportRestoreProposal"
}
