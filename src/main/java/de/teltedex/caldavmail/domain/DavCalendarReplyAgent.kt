/*
 * Says which side sends an invitation reply; plan encoding requires a mail account key only for
 * CLIENT.
 */
package de.teltedex.caldavmail.domain

/**
 * Stored plans save the constant's name and read it back with valueOf, so renaming a constant
 * breaks decoding.
 */
enum class DavCalendarReplyAgent { SERVER, CLIENT, NONE }
