/*
 * Pairs the keep choices from a review with the sync problems found.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarKeepReviewResult(
    val choices: List<DavDeviceCalendarKeepChoice>,
    val problems: List<DavDeviceCalendarSyncProblem>
)
