package de.teltedex.caldavmail.domain

/** Native calendar update of an original event. */
class DavDeviceCalendarOriginalUpdate(
    val source: DavDeviceSource,
    val bindingId: String,
    val generation: Long,
    val resourceId: String,
    val previous: CalendarOriginalReference,
    val expectedRemoteVersion: String,
    val providerInventoryVersion: String,
    val text: String,
    val nativeFields: Map<String, Set<String>>,
    val nativeFrames: Map<String, String> = emptyMap(),
    val nativeRemovals: Map<String, DavCalendarOccurrenceRemoval> = emptyMap(),
    val participationEdits: Map<String, DavCalendarParticipationEdit> = emptyMap(),
)
