/*
 * Builds a per-team view of calendar records and their shared original documents, and commits
 * edits to those originals through the cloud service. teamOriginalView tags each remote group's
 * document with a "team-calendar:<team>" source id, and teamOriginalGroups reverses that by
 * collecting live records with the same source and document. normalTeamOriginalEditor wires an
 * editor whose commit step is commitNormalTeamOriginals. That function encrypts the prepared
 * changes, writes them, and checks the server reply against the snapshot before returning a
 * receipt.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

fun teamOriginalView(
    team: String,
    user: String,
    records: List<StoredCalendarEvent>,
    groups: List<TeamCalendarOriginalRemoteGroup>
): CalendarEventStoreSnapshot = CalendarEventStoreSnapshot(
    records = records,
    cloudUserId = user,
    originalSources = groups.map {
        CalendarOriginalSource("team-calendar:$team", it.reference.remote.document)
    }
)

fun CalendarEventStoreSnapshot.teamOriginalGroups(team: String): List<TeamCalendarOriginalGroup> =
    originalSources
        .filter { it.sourceId == "team-calendar:$team" }
        .map { source ->
            // Live records of this team source that point at the same original document.
            TeamCalendarOriginalGroup(
                source.document,
                records
                    .filter {
                        // Deleted records and records from other sources are dropped, so a group
                        // may end up with no members.
                        !it.deleted &&
                            it.sourceId == source.sourceId &&
                            it.original?.document == source.document
                    }
                    .map { CalendarOriginalSourceMember(it.recordId, requireNotNull(it.original).component) }
            )
        }

fun normalTeamOriginalEditor(
    service: MorgaCloudService,
    session: MorgaCloudSession,
    key: String,
    team: String,
    documents: CalendarOriginalDocuments,
    guard: suspend () -> Unit
): TeamCalendarOriginalEditor = TeamCalendarOriginalEditor(
    team = team,
    session = session,
    key = key,
    service = service,
    documents = documents,
    load = { service.readTeamOriginals(session, key, team) },
    files = { service },
    commit = { snapshot, prepared ->
        commitNormalTeamOriginals(service, session, key, snapshot, prepared, guard)
    },
    guard = guard
)

suspend fun commitNormalTeamOriginals(
    service: MorgaCloudService,
    session: MorgaCloudSession,
    key: String,
    snapshot: TeamCalendarOriginalSnapshot,
    prepared: TeamCalendarOriginalPreparation,
    guard: suspend () -> Unit
): TeamCalendarOriginalWriteReceipt {
    // Any other snapshot type fails with IllegalArgumentException before encryption or network
    // work starts.
    require(snapshot is MorgaTeamOriginalSnapshot)
    val source = requireNotNull(prepared.source)
    // guard runs between every stage, so a caller can abort after encryption, before a retry, or
    // after the write.
    guard()
    val body = service.encryptTeamOriginalChanges(
        session = session,
        key = key,
        snapshot = snapshot,
        changes = prepared.changes,
        source = source,
        metadata = prepared.metadata
    )
    guard()
    // A generic failure gets one retry; DAV failures and cancellation propagate.
    val raw = try {
        service.writeTeamOriginalChanges(session, body)
    } catch (e: CancellationException) {
        throw e
    } catch (e: MorgaHostedDavFailure) {
        throw e
    } catch (_: Exception) {
        // The retry sends the same encrypted body, and only after guard is checked again.
        guard()
        service.writeTeamOriginalChanges(session, body)
    }
    guard()
    return try {
        val result = Json.parseToJsonElement(raw).jsonObject
        val applied = result.getValue("applied").jsonArray.map { item ->
            val row = item.jsonObject
            MorgaDavTeamApplied(row.davText("id"), row.davRevision("revision"))
        }
        // Keying by id merges duplicate ids, so the server must report exactly one applied row per
        // distinct id.
        val requested = (prepared.changes + source).associateBy { it.id }
        val committedRevision = result.davRevision("team_revision")
        val committedMetadataRevision = result.davRevision("team_metadata_revision")
        // A snapshot without metadata counts as metadata revision 0.
        val requiredMetadataRevision = snapshot.metadata?.revision ?: 0L
        // Example: snapshot revision 10 and two requested ids give applied revisions 11 and 12,
        // which must differ, and team_revision must be 12. With metadata sent and a snapshot
        // metadata revision of 5, the committed metadata revision must lie in 6..12. Without
        // metadata it must stay 5.
        require(
            result.davText("team_calendar_id") == snapshot.teamId &&
                result.davRevision("team_key_epoch") == snapshot.keyEpoch &&
                applied.size == requested.size &&
                applied.map { it.id }.toSet() == requested.keys &&
                applied.map { it.id }.distinct().size == applied.size &&
                applied.all { it.revision > snapshot.revision && it.revision <= committedRevision } &&
                applied.maxOf { it.revision } == committedRevision &&
                applied.map { it.revision }.distinct().size == applied.size &&
                requiredMetadataRevision <= committedMetadataRevision &&
                committedMetadataRevision <= committedRevision &&
                (
                    if (prepared.metadata == null) committedMetadataRevision == requiredMetadataRevision
                    else committedMetadataRevision > requiredMetadataRevision
                )
        )
        result.davFlag("replayed")
        TeamCalendarOriginalWriteReceipt(
            teamId = snapshot.teamId,
            revision = committedRevision,
            keyEpoch = snapshot.keyEpoch,
            metadataRevision = committedMetadataRevision,
            applied = applied
        )
    } catch (_: IllegalArgumentException) {
        // A missing key, wrong JSON shape or failed check becomes MorgaDavInvalidResponse, even
        // though the write has already been sent.
        throw MorgaDavInvalidResponse()
    } catch (_: IllegalStateException) {
        throw MorgaDavInvalidResponse()
    } catch (_: NoSuchElementException) {
        throw MorgaDavInvalidResponse()
    }
}
