package de.teltedex.caldavmail.domain

/** Immutable execution instructions and projection for one restore. */
class DavCalendarRemoteRestorePlan(
    val snapshot: DavDeviceCalendarKeptSnapshot,
    val creates: Map<String, String>,
    val removes: Set<String>,
    val projection: DavDeviceCalendarProjection,
    val reparented: Set<String> = emptySet(),
)
