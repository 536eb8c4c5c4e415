package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavCalendarPendingImportRestoreProposal

/** A pending import whose saved source can be restored onto the device. */
typealias DavDeviceCalendarSelectedRestore = DavCalendarPendingImportRestoreProposal
