package de.teltedex.caldavmail.domain

/** One fixed-principal whole-calendar recreation candidate and its kept rebuild recipe. */
class DavCalendarRecreationProposal internal constructor(
    val observation: DavCalendarPresenceProposal,
    val requestVersion: String,
    val historical: CalendarOriginalReference,
    val recipe: DavCalendarKeptDocumentRecipe,
    val principal: CalendarPrincipalIdentity,
    val revisionEpochMillis: Long,
    private val checkpoint: suspend () -> Unit,
) {
    /**
     * Fixed text keeps the principal, recipe and checkpoint out of logs and string templates that
     * print this object.
     */
    override fun toString() = "DavCalendarRecreationProposal"

    /** Re-runs the supplied checkpoint before the proposal is acted upon. */
    suspend fun revalidate() = checkpoint()
}
