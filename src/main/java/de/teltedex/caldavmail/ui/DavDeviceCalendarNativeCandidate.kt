package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal

/** A device event the reconnect found present on both sides, offered for keeping. */
typealias DavDeviceCalendarNativeCandidate = DavCalendarPresenceProposal
