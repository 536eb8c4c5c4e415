/*
 * Bridges the app's domain types to the JVM cloud client for hosted DAV records, files and team
 * calendars. Each MorgaCloudClient extension takes the access token (and for team calls the user
 * id) from the session, turns domain values into protocol data, calls the client's own method of
 * the same or a related name, and maps the result back into domain types. Every extension that
 * makes a request runs inside hostedDavCall, so callers see domain failures instead of HTTP
 * exceptions. The two metadata helpers at the end call the client's static helpers directly,
 * without that wrapper.
 */
@file:Suppress("TooManyFunctions")

package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaSyncChangeData
import de.teltedex.caldavmail.protocol.MorgaSyncRecordData
import de.teltedex.caldavmail.protocol.MorgaVaultCipherData
import de.teltedex.caldavmail.protocol.MorgaVaultKeyWrappingData
import de.teltedex.caldavmail.protocol.TeamCalendarCrypto

/** Connects one cloud session to the hosted DAV protocol contract. */
internal fun MorgaCloudClient.readHostedDavRecords(
    session: MorgaCloudSession,
    collectionId: String,
    epoch: Long,
    after: Long,
    limit: Int,
    expectedSyncRevision: Long?,
): MorgaDavPrivatePage = hostedDavCall {
    // The receiver is the client, so this resolves to its member taking a token rather than
    // recursing into this extension; expectedSyncRevision is passed through even when null.
    val page = getHostedDavRecords(
        session.accessToken,
        collectionId,
        epoch,
        after,
        limit,
        expectedSyncRevision,
    )
    MorgaDavPrivatePage(
        page.epoch(),
        page.davRevision(),
        page.syncRevision(),
        page.records().map { it.toDomainRecord() },
        page.hasMore(),
        page.nextAfter(),
        page.relocationTracking(),
    )
}

internal fun MorgaCloudClient.requestHostedDav(
    session: MorgaCloudSession,
    method: String,
    endpoint: String,
    query: Map<String, String>,
    body: String?,
    changes: List<MorgaSyncChange>?,
): String = hostedDavCall {
    // A null changes list stays null rather than becoming an empty list, so the client receives
    // the same absence the caller gave.
    hostedDavRequest(
        session.accessToken,
        method,
        endpoint,
        query,
        body,
        changes?.map { it.toProtocolChange() },
    )
}

internal fun MorgaCloudClient.downloadHostedDavFile(
    session: MorgaCloudSession,
    query: Map<String, String>,
): MorgaVaultCipher = hostedDavCall {
    getHostedDavFile(session.accessToken, query).toDomainCipher()
}

internal fun MorgaCloudClient.uploadHostedDavFile(
    session: MorgaCloudSession,
    query: Map<String, String>,
    cipher: MorgaVaultCipher,
) = hostedDavCall {
    putHostedDavFile(session.accessToken, query, cipher.toProtocolCipher())
}

/**
 * A 401 status becomes CloudSignInRequired and any other HttpException becomes
 * MorgaHostedDavFailure with the server's errorCode; both keep the original exception, and
 * exceptions of other types propagate unchanged.
 */
private fun <T> hostedDavCall(request: () -> T): T = try {
    request()
} catch (error: MorgaCloudClient.HttpException) {
    if (error.status == 401) throw CloudSignInRequired(error)
    throw MorgaHostedDavFailure(error.errorCode, error)
}

/**
 * Arguments are positional, so their order must match the protocol constructor exactly; swapping
 * two String fields would still compile.
 */
internal fun MorgaVaultKeyWrapping.toProtocolWrapping() =
    MorgaVaultKeyWrappingData(
        id,
        type,
        deviceId,
        kdfAlgorithm,
        kdfSalt,
        kdfIterations,
        kdfKeyLength,
        wrapAlgorithm,
        wrapNonce,
        wrappedKey,
    )

internal fun MorgaVaultCipher.toProtocolCipher() =
    MorgaVaultCipherData(
        vaultId,
        formatVersion,
        algorithm,
        nonce,
        cipherText,
        tag,
        contentHash,
    )

/**
 * The nested cipher is converted only when present; fileIds is copied as is.
 */
internal fun MorgaSyncChange.toProtocolChange() =
    MorgaSyncChangeData(
        type,
        id,
        expectedRevision,
        deleted,
        cipher?.toProtocolCipher(),
        formatVersion,
        collectionId,
        fileIds,
    )

/**
 * Reverse of toProtocolCipher: the protocol's cipherAlgorithm, cipherNonce and cipherTag land in
 * the domain's algorithm, nonce and tag positions.
 */
internal fun MorgaVaultCipherData.toDomainCipher() =
    MorgaVaultCipher(
        vaultId,
        formatVersion,
        cipherAlgorithm,
        cipherNonce,
        cipherText,
        cipherTag,
        contentHash,
    )

/**
 * Named arguments map isDeleted to deleted; the protocol record's other fields are not carried
 * over.
 */
internal fun MorgaSyncRecordData.toDomainRecord() =
    MorgaSyncRecord(
        type = type,
        id = id,
        revision = revision,
        deleted = isDeleted,
        cipher = cipher?.toDomainCipher(),
        formatVersion = formatVersion,
        collectionId = collectionId,
    )

/** Connects team collections to the cloud API. */
internal fun MorgaCloudClient.readHostedDavTeam(
    session: MorgaCloudSession,
    key: String,
    collection: String,
    epoch: Long,
    team: String,
): MorgaDavTeamSnapshot =
    hostedDavCall {
        // A fixed 25 is passed as the final argument, and the same value is used in
        // readTeamOriginals.
        val snapshot = readHostedDavTeam(
            session.accessToken,
            session.userId,
            key,
            collection,
            epoch,
            team,
            25,
        )
        MorgaDavTeamSnapshot(
            snapshot.collectionId(),
            snapshot.davEpoch(),
            snapshot.teamId(),
            snapshot.revision(),
            snapshot.keyEpoch(),
            snapshot.rotationRequired(),
            snapshot.bufferRevision(),
            snapshot.busyBuffers()?.let {
                CalendarShareTimeBuffers(it.beforeMinutes(), it.afterMinutes())
            },
            snapshot.detailsBuffers()?.let {
                CalendarShareTimeBuffers(it.beforeMinutes(), it.afterMinutes())
            },
            snapshot.records().map { it.toDomainOriginalRecord() },
            snapshot.metadata()?.toDomainMetadata(),
            session.userId,
        )
    }

internal fun MorgaCloudClient.getHostedDavTeamFile(
    session: MorgaCloudSession,
    collection: String,
    epoch: Long,
    team: String,
    id: String,
): MorgaVaultCipher? =
    hostedDavCall {
        // A null from the client passes through as null instead of failing.
        getHostedDavTeamFile(session.accessToken, collection, epoch, team, id)?.toDomainCipher()
    }

internal fun MorgaCloudClient.encryptHostedDavTeamChanges(
    session: MorgaCloudSession,
    key: String,
    snapshot: MorgaDavTeamSnapshot,
    changes: List<MorgaDavTeamChange>,
    source: MorgaDavTeamChange?,
    metadata: TeamCalendarMetadataChange? = null,
): String =
    hostedDavCall {
        // The snapshot supplies the identifiers and revisions the client needs; when the snapshot
        // has no metadata its revision is sent as 0L.
        encryptHostedDavTeamChanges(
            session.accessToken,
            session.userId,
            key,
            snapshot.collectionId,
            snapshot.davEpoch,
            snapshot.teamId,
            snapshot.revision,
            snapshot.keyEpoch,
            snapshot.bufferRevision,
            changes.map { it.wire() },
            source?.wire(),
            snapshot.metadata?.revision ?: 0L,
            metadata?.wire(),
        )
    }

internal fun MorgaCloudClient.readTeamOriginals(
    session: MorgaCloudSession,
    key: String,
    team: String,
): MorgaTeamOriginalSnapshot =
    hostedDavCall {
        // Same request shape as readHostedDavTeam minus collection and epoch, with role and
        // ownerId added to the result.
        readTeamOriginals(session.accessToken, session.userId, key, team, 25).let { snapshot ->
            MorgaTeamOriginalSnapshot(
                snapshot.teamId(),
                snapshot.revision(),
                snapshot.keyEpoch(),
                snapshot.rotationRequired(),
                snapshot.bufferRevision(),
                snapshot.busyBuffers()?.let {
                    CalendarShareTimeBuffers(it.beforeMinutes(), it.afterMinutes())
                },
                snapshot.detailsBuffers()?.let {
                    CalendarShareTimeBuffers(it.beforeMinutes(), it.afterMinutes())
                },
                snapshot.records().map { it.toDomainOriginalRecord() },
                snapshot.metadata()?.toDomainMetadata(),
                snapshot.role(),
                snapshot.ownerId(),
            )
        }
    }

internal fun MorgaCloudClient.encryptTeamOriginalChanges(
    session: MorgaCloudSession,
    key: String,
    snapshot: MorgaTeamOriginalSnapshot,
    changes: List<MorgaDavTeamChange>,
    source: MorgaDavTeamChange,
    metadata: TeamCalendarMetadataChange?,
): String =
    hostedDavCall {
        // The domain snapshot is rebuilt as the client's TeamOriginalSnapshot; its records list is
        // passed as empty, so only header fields, buffers and metadata reach the client.
        encryptTeamOriginalChanges(
            session.accessToken,
            session.userId,
            key,
            MorgaCloudClient.TeamOriginalSnapshot(
                snapshot.teamId,
                snapshot.ownerId,
                snapshot.role,
                snapshot.revision,
                snapshot.keyEpoch,
                snapshot.rotationRequired,
                snapshot.bufferRevision,
                snapshot.busyBuffers?.let {
                    // Domain buffers become the crypto layer's ShareBuffers with the same before
                    // and after minutes; null stays null.
                    TeamCalendarCrypto.ShareBuffers(it.beforeMinutes, it.afterMinutes)
                },
                snapshot.detailsBuffers?.let {
                    TeamCalendarCrypto.ShareBuffers(it.beforeMinutes, it.afterMinutes)
                },
                emptyList(),
                snapshot.metadata?.let {
                    MorgaCloudClient.TeamOriginalMetadata(
                        it.revision,
                        it.keyEpoch,
                        it.busy,
                        it.details,
                    )
                },
            ),
            changes.map { it.wire() },
            source.wire(),
            metadata?.wire(),
        )
    }

/**
 * The body string is sent unchanged and the client's reply is returned as a string.
 */
internal fun MorgaCloudClient.writeTeamOriginalChanges(
    session: MorgaCloudSession,
    body: String,
): String = hostedDavCall { writeTeamOriginalChanges(session.accessToken, body) }

/**
 * Two epochs are sent: epoch for the collection and teamEpoch for the team.
 */
internal fun MorgaCloudClient.putHostedDavTeamFile(
    session: MorgaCloudSession,
    collection: String,
    epoch: Long,
    team: String,
    teamEpoch: Long,
    cipher: MorgaVaultCipher,
): Unit = hostedDavCall {
    putHostedDavTeamFile(
        session.accessToken,
        collection,
        epoch,
        team,
        teamEpoch,
        cipher.toProtocolCipher(),
    )
}

/**
 * Positional copy of revision, key epoch, busy and details.
 */
internal fun MorgaCloudClient.TeamOriginalMetadata.toDomainMetadata() =
    TeamCalendarProtectedMetadata(revision(), keyEpoch(), busy(), details())

/**
 * Plain per-record change sent to the client; encryption happens inside the client's encrypt
 * calls.
 */
private fun MorgaDavTeamChange.wire() =
    MorgaCloudClient.HostedDavTeamPlainChange(
        id,
        revision,
        formatVersion,
        deleted,
        busy,
        details,
    )

private fun TeamCalendarMetadataChange.wire() =
    MorgaCloudClient.TeamOriginalMetadataChange(revision, busy, details)

/**
 * Records become TeamCalendarPayload with their plaintext.
 */
internal fun MorgaCloudClient.TeamCalendarFeed.toDomainFeed() =
    TeamCalendarFeed(
        id(),
        role(),
        name(),
        unverified(),
        records().map { TeamCalendarPayload(it.id(), it.revision(), it.plaintext(), it.formatVersion()) },
        kind(),
        ownerId(),
        buffers()?.let {
            // Missing buffers fall back to CalendarShareTimeBuffers() defaults, so the feed never
            // holds null buffers.
            CalendarShareTimeBuffers(it.beforeMinutes(), it.afterMinutes())
        } ?: CalendarShareTimeBuffers(),
        separate(),
        ownerName(),
        sourceOrigin(),
        originalSource(),
        includesEvents(),
        protectedMetadata()?.toDomainMetadata(),
        revision(),
    )

/**
 * Keeps keyEpoch per record alongside busy and details.
 */
private fun MorgaCloudClient.HostedDavTeamRecord.toDomainOriginalRecord() =
    MorgaDavTeamRecord(id(), revision(), keyEpoch(), formatVersion(), deleted(), busy(), details())

internal fun decodeTeamCalendarMetadataJvm(value: String): TeamCalendarSourceMetadata =
    MorgaCloudClient.decodeTeamCalendarMetadata(value).let {
        TeamCalendarSourceMetadata(it.name(), it.separate(), it.sourceOrigin())
    }

/**
 * Delegates to the client's static rename and returns the new encoded string.
 */
internal fun renameTeamCalendarMetadataJvm(value: String, name: String): String =
    MorgaCloudClient.renameTeamCalendarMetadata(value, name)
