package de.teltedex.caldavmail.domain

/** Zugehörigkeit eines eigenen Eintrags zu einer Collection. */
data class MorgaOwnedMembership(val type: String, val id: String, val collectionId: String)
