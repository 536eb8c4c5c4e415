package de.teltedex.caldavmail.domain

/**
 * Signals that it is unknown whether a reply submission went through.
 */
class CalendarReplySubmissionUnknown(
    cause: Exception,
) : Exception(cause.message, cause)
