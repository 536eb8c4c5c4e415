/*
 * Carries a kept-calendar action with per-key native, remote and conflicting field sets, versions
 * and provider ids; the unit views convert field names on demand.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarKeptPlan(
    val action: DavDeviceCalendarKeptAction,
    val nativeFields: Map<String, Set<String>>,
    val remoteFields: Map<String, Set<String>>,
    val conflicts: Map<String, Set<String>>,
    val remoteOriginal: CalendarOriginalReference,
    val expectedRemoteVersion: String,
    val providerInventoryVersion: String,
    val directionBlocked: Boolean,
    val nativeProviderIds: Map<String, String>
) {
    /**
     * Computed on every read, and names that map to the same unit collapse into one.
     */
    val nativeUnits get() = nativeFields.mapValues { entry ->
        entry.value.map(::davCalendarKeptUnit).toSet()
    }
    val remoteUnits get() = remoteFields.mapValues { entry ->
        entry.value.map(::davCalendarKeptUnit).toSet()
    }
}
