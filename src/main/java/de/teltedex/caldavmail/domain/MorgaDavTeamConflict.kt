/*
 * Bundles a local and a remote value for one uri with the epochs and revisions in effect, plus an
 * optional rebind.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamConflict(val collectionId: String, val epoch: Long, val teamId: String, val teamRevision: Long, val keyEpoch: Long, val bufferRevision: Long, val uri: String, val davRevision: Long, val local: String?, val remote: String?, val reason: String, val interpretationTimeZone: String, val rebindFrom: MorgaDavTeamRebind? = null) {
    /**
     * Only reason is printed, so uri, local and remote stay out of logs.
     */
    override fun toString()="MorgaDavTeamConflict(reason=${reason}, [redacted])"
}
