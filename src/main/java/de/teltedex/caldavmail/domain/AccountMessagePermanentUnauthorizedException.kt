package de.teltedex.caldavmail.domain

/**
 * The server refused the login for good. [otherServerAccepted] tells the outbox that another
 * server of the same send already took the message, so it counts as sent instead of invalid.
 */
class AccountMessagePermanentUnauthorizedException(
    val otherServerAccepted: Boolean,
    cause: Throwable? = null,
) : Exception("The mail server refused the login", cause)
