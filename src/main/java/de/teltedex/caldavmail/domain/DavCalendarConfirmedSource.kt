/*
 * Holds an operation with its resource id, original reference, remote version, participant
 * addresses and schema version; as a plain class, instances compare by identity.
 */
package de.teltedex.caldavmail.domain

class DavCalendarConfirmedSource(
    val operation: DavDeviceOperation,
    val resourceId: String,
    val original: CalendarOriginalReference,
    val remoteVersion: String,
    val participantAddresses: Set<String>,
    val schemaVersion: Int
)
