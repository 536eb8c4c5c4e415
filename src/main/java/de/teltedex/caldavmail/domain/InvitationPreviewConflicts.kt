package de.teltedex.caldavmail.domain

/** Conflict preflight for an invitation preview. */
data class InvitationPreviewConflicts(
    val conflicts: Int,
    val checked: Int,
    val complete: Boolean,
)
