package de.teltedex.caldavmail.domain

class DavDeviceCalendarLocalReview(
    val source: DavDeviceSource,
    val bindingId: String,
    val generation: Long,
    val resourceId: String,
    val original: CalendarOriginalReference,
    val expectedRemoteVersion: String,
    val providerInventoryVersion: String,
    val directionAllowsPush: Boolean,
    val events: List<DavDeviceCalendarEventReview>,
    val unmappedRows: List<DavDeviceCalendarRow>,
) {
    // The resource counts as deleted when every event is deleted, or when the master event
    // (the one without an original_id) is deleted and no remaining exception carries changes.
    val resourceDeleted: Boolean
        get() {
            // An empty review, or any row not mapped to an event, means the resource is never
            // treated as deleted.
            if (events.isEmpty() || unmappedRows.isNotEmpty()) return false
            if (events.all { it.deleted }) return true
            // Deletion is not inferred when no event, or more than one, has a blank original_id.
            val master = events.singleOrNull {
                it.baseline.event["original_id"].isNullOrBlank()
            } ?: return false
            return master.deleted && events.none { it.hasChanges && !it.deleted }
        }
    val hasChanges: Boolean
        get() = events.any { it.hasChanges } || unmappedRows.isNotEmpty()
}
