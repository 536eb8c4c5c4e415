package de.teltedex.caldavmail.domain

/** A send failure worth retrying later: the outbox keeps the mail queued. */
open class MailMessageException(message: String, cause: Throwable? = null) : Exception(message, cause)
