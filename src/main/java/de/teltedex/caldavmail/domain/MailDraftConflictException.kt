/*
 * Signals a conflict on a mail draft, carrying only its cause.
 */
package de.teltedex.caldavmail.domain

class MailDraftConflictException(
    cause: Throwable
) : Exception(cause)
