package de.teltedex.caldavmail.domain

class TeamCalendarOriginals(
    private val teamId: String,
    private val guard: suspend () -> Unit,
) {
    private suspend fun readMembers(
        index: TeamCalendarOriginalIndex,
        rows: List<TeamCalendarPayload>,
    ): List<StoredCalendarEvent> {
        require(
            rows.all { it.formatVersion == 2 && it.revision > 0L }
        )
        // Duplicate ids would silently collapse in associateBy below and slip past the cohort
        // check.
        require(rows.map { it.id }.distinct().size == rows.size)
        val groups = index.groups
        val members = groups.flatMap { it.members }.associateBy { it.recordId }
        val rowsById = rows.associateBy { it.id }
        val families = teamOriginalFamilies(
            groups.map { TeamCalendarOriginalGroup(it.reference.remote.document, it.members) }
        )
        // Index members and rows must match one-to-one; an extra or missing row rejects the whole
        // read.
        require(members.keys == rowsById.keys) {
            "Die Team-Originalkohorte ist unvollständig."
        }
        val prepared = mutableListOf<StoredCalendarEvent>()
        for (group in groups) {
            val document = downloadDocument(group.reference)
            require(group.members.map { it.component }.toSet() == document.components.toSet()) {
                "Der Teamindex muss jede Originalkomponente eindeutig zuordnen."
            }
            val decoded = readEvents(document).let { events ->
                require(events.size == document.components.size)
                // zip pairs components with events by position and truncates silently, so the size
                // check above keeps any event from being dropped.
                document.components.zip(events).toMap()
            }
            for (member in group.members) {
                val row = rowsById.getValue(member.recordId)
                // The stored plaintext must re-encode exactly from this id, reference and
                // component.
                require(
                    row.plaintext == encodeEvent(row.id, group.reference, member.component)
                ) { "Teamdatensatz und Originalquelle stimmen nicht überein." }
                // The component set check above makes this lookup non-null.
                val event = requireNotNull(decoded[member.component])
                prepared += StoredCalendarEvent(
                    id = row.id,
                    accountId = "team-calendar:$teamId",
                    event = event.copy(
                        accountLabel = "team-calendar:$teamId",
                        origin = CalendarEventOrigin.MORGA_LOCAL,
                        sourceId = row.id,
                        version = row.revision.toString(),
                        seriesUid = families.getValue(member.component.uid),
                    ),
                    revision = row.revision,
                    originalLink = CalendarOriginalLink(
                        reference = document.reference,
                        component = member.component,
                    ),
                )
            }
        }
        // Every event of a family gets the highest sequence found in that family.
        val sequences = prepared.groupBy { calendarBaseUid(it.event) }
            .mapValues { (_, events) -> events.maxOf { it.event.sequence } }
        // Runs only after every document is downloaded and checked, so a failing guard returns
        // nothing from this batch.
        guard()
        return prepared.map { row ->
            row.copy(
                event = row.event.copy(
                    sequence = sequences.getValue(calendarBaseUid(row.event)),
                )
            )
        }
    }
}
