package de.teltedex.caldavmail.domain

// True when any member binding is stale or its work is not yet covered by the accepted revision.
fun MorgaDavTeamResource.hasUnpublishedPrivateWork(): Boolean {
    val accepted = acceptedRevision
    // Empty records give false even when acceptedRevision is null.
    return records.any {
        it.boundRevision != it.revision || it.boundEpoch != it.keyEpoch ||
            accepted == null || it.resourceRevision < accepted
    }
}
