/*
 * Signals a referenced draft was unreachable before any SMTP step.
 */
package de.teltedex.caldavmail.domain

class MailDraftUnavailableException(cause: Throwable) : Exception("Referenced draft unavailable before SMTP", cause)
