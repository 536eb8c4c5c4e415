/*
 * Carries the published and received counts of a contact sync, plus its conflicts.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavContactSyncResult(
    val published: Int,
    val received: Int,
    val conflicts: List<MorgaDavContactConflict>,
)
