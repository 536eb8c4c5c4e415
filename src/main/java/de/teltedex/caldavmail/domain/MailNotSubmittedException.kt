/*
 * Wraps a cause in an exception whose message always says SMTP submission has not started.
 */
package de.teltedex.caldavmail.domain

class MailNotSubmittedException(
    cause: Throwable,
) : Exception("SMTP submission has not started", cause)
