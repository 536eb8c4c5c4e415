/*
 * Wraps a presence observation with the reconnect update's inputs (request version, recipe,
 * principal, revision time, scheduled text and an optional reply), revalidated through its
 * checkpoint.
 */
package de.teltedex.caldavmail.domain

class DavCalendarReconnectUpdateProposal(
        val observation: DavCalendarPresenceProposal,
        val requestVersion: String,
        val recipe: DavCalendarKeptDocumentRecipe,
        val principal: CalendarPrincipalIdentity,
        val revisionEpochMillis: Long,
        val scheduledText: String,
        val reply: DavCalendarReplyPlan?,
        private val checkpoint: suspend () -> Unit,
) {
    suspend fun revalidate() = checkpoint()
    override fun toString(): String = "DavCalendarReconnectUpdateProposal"
}
