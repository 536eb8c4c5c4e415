package de.teltedex.caldavmail.domain

/** The server refused a guarded write because the contact changed since its ETag was read. */
class CardDavPreconditionFailed(cause: Exception) : Exception(cause.message, cause)
