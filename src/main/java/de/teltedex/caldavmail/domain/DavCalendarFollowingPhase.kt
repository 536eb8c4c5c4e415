/*
 * Phases of a following operation; DavCalendarFollowingPayload.encode ties the set fields to each
 * phase.
 */
package de.teltedex.caldavmail.domain

enum class DavCalendarFollowingPhase {
    READY, CREATING, CREATED, UPDATING, UPDATED, UPDATE_REJECTED,
    COMPENSATING, COMPENSATED, REJECTED, CLAIMING, CLAIM_REJECTED, CLAIMED
}
