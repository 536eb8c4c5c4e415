package de.teltedex.caldavmail.domain

/**
 * One sync-collection answer: the changed cards, the hrefs removed since the token, the new token,
 * and whether the answer is a full listing (then every card not listed is gone).
 */
data class CardDavChanges(
    val cards: List<CardDavContact>,
    val removed: List<String>,
    val token: String?,
    val full: Boolean,
)
