/*
 * Records one binding's generation, phase and sync problems as a value.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarRuntimeStatus(
    val bindingId: String,
    val generation: Long,
    val phase: DavDevicePhase,
    val problems: List<DavDeviceCalendarSyncProblem>,
)
