package de.teltedex.caldavmail.domain

class MorgaHostedDavTeamCalendars {
    /**
     * A data class, so equality and hashing cover all ten fields, including the nullable ones.
     */
    private data class Candidate(
        val cohort: TeamCalendarOriginalCohort,
        val state: MorgaDavTeamResource,
        val oldUid: String?,
        val incomingUid: String?,
        val local: String?,
        val remote: String?,
        val context: String,
        val rebind: MorgaDavTeamResource?,
        val deferredDeletion: Boolean,
        val conflict: MorgaDavTeamConflict?
    )

}
