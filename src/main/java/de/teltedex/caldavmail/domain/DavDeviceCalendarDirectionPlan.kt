/*
 * Holds a requested calendar direction change with its inventory revisions and sync problems. The
 * baseline counts as unchanged only when both revisions exist and no problems are recorded, and
 * revalidate runs the supplied checkpoint.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarDirectionPlan(
    val bindingId: String,
    val generation: Long,
    val revision: Long,
    val previous: DavDeviceDirection,
    val requested: DavDeviceDirection,
    val nativeRevision: String?,
    val remoteRevision: String?,
    val problems: List<DavDeviceCalendarSyncProblem>,
    private val checkpoint: suspend () -> Unit
) {
    val completeInventories: Boolean get() = nativeRevision != null && remoteRevision != null
    val unchangedBaseline: Boolean get() = completeInventories && problems.isEmpty()

    suspend fun revalidate() = checkpoint()
}
