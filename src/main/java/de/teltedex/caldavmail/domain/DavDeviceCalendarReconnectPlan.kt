/*
 * Pairs a reviewed account selection with its direction comparison and optional principal, and
 * decides from that comparison whether reconciliation may proceed.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarReconnectPlan(
    val selection: DavDeviceCalendarReviewAccount,
    val comparison: DavDeviceCalendarDirectionPlan,
    val principal: CalendarPrincipalIdentity? = null
) {
    /**
     * True only if inventories are complete and every problem's reason key is one of these six;
     * with no problems, all() returns true.
     */
    val canReconcile: Boolean
        get() = comparison.completeInventories && comparison.problems.all { problem ->
            problem.reasonKey in setOf(
                "device.calendar.direction.local_changes",
                "device.calendar.direction.remote_changed",
                "device.calendar.direction.remote_removed",
                "device.calendar.direction.remote_added",
                "device.calendar.direction.native_unmapped",
                "device.calendar.direction.native_tracking"
            )
        }

    /**
     * canReconcile is recomputed on every read, so it reflects the comparison's state after this
     * call.
     */
    suspend fun revalidate() {
        comparison.revalidate()
    }

    override fun toString() = "DavDeviceCalendarReconnectPlan"
}
