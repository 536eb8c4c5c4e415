/*
 * Pairs a reply text with the agent that handles the reply.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarReplyScheduling(
    val text: String,
    val agent: DavCalendarReplyAgent,
)
