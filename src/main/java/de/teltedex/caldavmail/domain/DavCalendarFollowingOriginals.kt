/*
 * Carries, with no checks or behaviour, the inputs for one following split: binding and
 * generation, previous reference, expected remote version, old and new text, cut and graph.
 */
package de.teltedex.caldavmail.domain

class DavCalendarFollowingOriginals(
    val bindingId: String,
    val generation: Long,
    val previous: CalendarOriginalReference,
    val expectedRemoteVersion: String,
    val resourceId: String,
    val oldText: String,
    val newText: String,
    val newUid: String,
    val participants: Set<String>,
    val cut: DavCalendarFollowingCut,
    val graph: DavCalendarFollowingSplitGraph,
    val keptTransfer: DavDeviceCalendarKeptTransfer? = null,
    val revisionEpochMillis: Long? = null
)
