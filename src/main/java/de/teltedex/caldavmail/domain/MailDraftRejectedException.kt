/*
 * Signals that message preparation failed before any SMTP step.
 */
package de.teltedex.caldavmail.domain

class MailDraftRejectedException(cause: Throwable) : Exception("Message preparation failed before SMTP", cause)
