/*
 * Bundles a binding, retention payload and both revisions with a captured suspend checkpoint that
 * revalidate re-runs.
 */
package de.teltedex.caldavmail.domain

class DavCalendarUnmappedRetentionProposal internal constructor(
    val binding: DavDeviceBinding,
    val payload: DavCalendarUnmappedRetention,
    val nativeRevision: String,
    val remoteRevision: String,
    private val checkpoint: suspend () -> Unit,
) {
    /** Re-runs the checkpoint captured with this proposal. */
    suspend fun revalidate() = checkpoint()
    /**
     * Prints only the class name, omitting every field.
     */
    override fun toString(): String = "DavCalendarUnmappedRetentionProposal"
}
