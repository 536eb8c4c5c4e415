package de.teltedex.caldavmail.domain

/** The server accepted a write but the card was not found when read back. */
class CardDavWriteReadBackMissing(cause: Exception) : Exception(cause.message, cause)
