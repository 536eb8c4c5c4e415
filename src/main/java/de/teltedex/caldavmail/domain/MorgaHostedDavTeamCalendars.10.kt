package de.teltedex.caldavmail.domain

class MorgaHostedDavTeamCalendars(private val teamId: String, private val sourceId: String, private val resources: MorgaHostedDavTeamResources) {

    private lateinit var current: MorgaDavTeamSnapshot
    private val documents = CalendarOriginalDocuments()

    private suspend fun publishCurrent(blocked: Set<String>): Int {
        var pendingCount = 0
        val cohort = read()
        calDavFamilies(view(cohort), sourceId)
            .map { it.uid }
            .forEach { uid ->
                if (uid in blocked) return@forEach
                // State is re-read for every uid because each execute changes the snapshot; the
                // first read only fixes which uids are visited.
                val loaded = read()
                val currentSnapshot = view(loaded)
                val remote = resources.current(loaded.snapshot)
                // The family may have vanished after an earlier publish in this loop.
                val family = calDavFamilies(currentSnapshot, sourceId).singleOrNull { it.uid == uid } ?: return@forEach
                val owners = remote.filter { resource -> resource.records.any { it.id in family.recordIds } }
                // A family's records may belong to at most one resource.
                require(owners.size <= 1)
                val resource = owners.singleOrNull()
                if (resource != null && resource.pending) return@forEach
                // Nothing to publish when the resource already binds exactly these records at their current revisions.
                if (resource != null && !resource.deleted &&
                    resource.records.map { it.id }.toSet() == family.recordIds &&
                    resource.records.all { it.boundRevision == it.revision && it.boundEpoch == it.keyEpoch && it.resourceRevision == resource.revision }
                ) return@forEach
                // A new resource gets a fresh uri and revision 0.
                val resourceUri = resource?.uri ?: "${newCalendarRecordId()}.ics"
                val revision = resource?.revision ?: 0L
                // Includes records the resource holds that left the family, each at its current
                // snapshot revision; getValue throws if an id has no row.
                val affected = (family.recordIds + resource?.records.orEmpty().map { it.id }).let { ids ->
                    val rows = loaded.snapshot.records.associateBy { it.id }
                    ids.map { MorgaDavTeamApplied(it, rows.getValue(it).revision) }
                }
                val publication = exportCalDavFamily(documents, currentSnapshot, sourceId, family)
                execute(loaded.snapshot, "team_publish", resourceUri, revision, null, affected, publication.icalendar)
                pendingCount++
            }

        val resourcesAfter = resources.current(read().snapshot)
        resourcesAfter
            .filter { !it.pending && !it.deleted }
            .map { it.uri }
            .forEach { resourceUri ->
                val loaded = read()
                val resource = resources.current(loaded.snapshot).single { it.uri == resourceUri }
                if (resource.pending || resource.deleted || resource.records.any { it.deleted }) return@forEach
                val root = loaded.snapshot.records.single { it.id == teamId }
                // An empty resource gets a root change built from the team root at its current
                // revision.
                val targetRoot = if (resource.records.isEmpty()) {
                    TeamCalendarOriginalPreparation(
                        MorgaDavTeamChange(teamId, root.revision, false, root.busy, root.details, root.formatVersion),
                        emptyList()
                    )
                } else null
                val ids = resource.records.map { MorgaDavTeamApplied(it.id, it.revision) }
                execute(loaded.snapshot, "team_publish", resourceUri, resource.revision, targetRoot, ids, null)
                pendingCount++
            }
        // Counts publishes queued by both passes.
        return pendingCount
    }
}
