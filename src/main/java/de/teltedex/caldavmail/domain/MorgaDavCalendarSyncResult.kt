/*
 * Counts published and received items and lists conflicts. privateChangesPending defaults to
 * false.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavCalendarSyncResult(
    val published: Int,
    val received: Int,
    val conflicts: List<MorgaDavCalendarConflict>,
    val privateChangesPending: Boolean = false
)
