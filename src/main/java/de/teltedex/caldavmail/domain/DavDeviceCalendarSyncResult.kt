/*
 * Carries the outcome of a calendar sync, which is the resulting binding, if there is one, and its
 * problems.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarSyncResult(
    val binding: DavDeviceBinding?,
    val problems: List<DavDeviceCalendarSyncProblem>,
) {
    /**
     * True only for an ACTIVE binding whose initial seed is complete and that has no problems, so
     * a null binding gives false.
     */
    val complete: Boolean get() = binding?.phase == DavDevicePhase.ACTIVE && binding.initialSeedComplete && problems.isEmpty()
}
