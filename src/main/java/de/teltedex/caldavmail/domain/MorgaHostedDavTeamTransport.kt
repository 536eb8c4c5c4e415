package de.teltedex.caldavmail.domain

/**
 * Reads one team calendar served over hosted DAV and keeps its original files in that
 * collection's team file store, so the originals code reads and writes them as it does a cloud
 * team calendar's: [files] hands it a service whose calendar files are the team's hosted DAV files.
 */
class MorgaHostedDavTeamTransport(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String,
    private val namespace: String,
    private val epoch: Long,
    private val teamId: String,
    private val guard: suspend () -> Unit,
) {
    suspend fun read(): MorgaDavTeamSnapshot {
        guard()
        val snapshot = service.readHostedDavTeam(session, key, namespace, epoch, teamId)
        // A snapshot of another collection, epoch or team is never taken for this one.
        require(snapshot.collectionId == namespace && snapshot.davEpoch == epoch && snapshot.teamId == teamId)
        guard()
        return snapshot
    }

    /** The team as read after a recovered operation: at the receipt's [revision] or past it. */
    suspend fun readVersion(revision: Long): MorgaDavTeamSnapshot = read().also { require(it.revision >= revision) }

    /** The team changes of one operation encrypted for the cloud, as the JSON object the operation sends. */
    suspend fun encrypt(
        snapshot: MorgaDavTeamSnapshot,
        changes: List<MorgaDavTeamChange>,
        source: MorgaDavTeamChange?,
        metadata: TeamCalendarMetadataChange?,
    ): String {
        guard()
        return service.encryptHostedDavTeamChanges(session, key, snapshot, changes, source, metadata)
    }

    /** The team's files of key epoch [keyEpoch]; every other call goes to the service as it is. */
    fun files(keyEpoch: Long): MorgaCloudService = object : MorgaCloudService by service {
        override suspend fun hasCalendarAttachment(session: MorgaCloudSession, id: String): Boolean =
            service.getHostedDavTeamFile(session, namespace, epoch, teamId, id) != null

        override suspend fun putCalendarAttachment(session: MorgaCloudSession, id: String, cipher: MorgaVaultCipher) =
            service.putHostedDavTeamFile(session, namespace, epoch, teamId, keyEpoch, cipher)

        override suspend fun getCalendarAttachment(session: MorgaCloudSession, id: String): MorgaVaultCipher? =
            service.getHostedDavTeamFile(session, namespace, epoch, teamId, id)
    }
}
