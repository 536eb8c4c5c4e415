package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavCalendarUnmappedRetentionProposal

/** A device event with no server resource, offered to keep as a separate event. */
typealias DavDeviceCalendarUnmappedCandidate = DavCalendarUnmappedRetentionProposal
