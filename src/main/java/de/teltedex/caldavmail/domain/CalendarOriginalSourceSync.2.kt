/*
 * Checks that calendar source manifests and stored events agree before originals are taken over.
 * validateCalendarOriginalSourceGroups checks a group list on its own: size limits, unique
 * documents and components, and well-formed record IDs that are each claimed once.
 * validateSourceCohort loads each referenced document, requires the manifest to list exactly its
 * components, and matches each member against its stored record, its link and its parsed event.
 */
package de.teltedex.caldavmail.domain

/**
 * Throws IllegalArgumentException on the first broken rule; the group list and each group's member
 * list are capped at 100,000 entries.
 */
internal fun validateCalendarOriginalSourceGroups(groups: List<CalendarOriginalSourceGroup>) {
    require(groups.size <= 100_000 &&
        groups.distinctBy { it.reference.document.id }.size == groups.size)
    val ids = mutableSetOf<String>()
    groups.forEach { group ->
        group.reference.validate()
        require(group.members.size <= 100_000 &&
            group.members.distinctBy { it.component }.size == group.members.size)
        group.members.forEach { member ->
            require(member.recordId.isNotBlank() && member.recordId.length <= 200 &&
                '\n' !in member.recordId && '\r' !in member.recordId)
            // ids spans all groups, so one record ID in two groups fails here.
            require(ids.add(member.recordId)) { "Ein Termin gehört zu mehreren Originalkomponenten." }
            // The encoded link is discarded.
            CalendarOriginalLink(group.reference.document, member.component).encode()
        }
    }
}

internal suspend fun CalendarOriginalDocuments.validateSourceCohort(
    sources: List<CalendarOriginalSourcePayload>,
    records: List<StoredCalendarEvent>
) {
    require(sources.isNotEmpty() && sources.distinctBy { it.calendar.id }.size == sources.size) {
        "Doppelte oder fehlende Kalenderquelle."
    }
    val byId = records.associateBy { it.recordId }
    require(byId.size == records.size) { "Doppelte Termin-ID in der Originalübernahme." }
    // Checked before any document is loaded.
    require(records.all { !it.deleted && it.original != null && it.conflict == null }) {
        "Die Originalbelegung benötigt eindeutige lebende Termine."
    }
    val declared = mutableSetOf<String>()
    sources.forEach { source ->
        source.encode()
        source.groups.forEach { group ->
            val document = load(group.reference.document)
            requireCompleteCalendarOriginalMembership(document, group.members)
            val ics = readEvents(document)
            // zip pairs components and events by position, so readEvents must keep component
            // order; unequal sizes would let zip drop entries silently.
            require(ics.size == document.components.size)
            val projections = document.components.zip(ics).toMap()
            group.members.forEach { member ->
                require(declared.add(member.recordId)) { "Ein Termin gehört zu mehreren Kalenderquellen." }
                val record = checkNotNull(byId[member.recordId]) { "Ein Termin des Quellenmanifests fehlt." }
                require(
                    record.sourceId == source.calendar.sourceId &&
                        record.event.calendarId == record.sourceId &&
                        record.event.origin == CalendarEventOrigin.MORGA_LOCAL
                ) { "Termin und Kalenderquelle stimmen nicht überein." }
                require(record.original == CalendarOriginalLink(group.reference.document, member.component)) {
                    "Termin und deklarierte Originalkomponente stimmen nicht überein."
                }
                // Only the originalProjection of both events must match, not the full events.
                require(originalProjection(projections.getValue(member.component)) == originalProjection(record.event)) {
                    "Termindaten und Kalenderoriginal stimmen nicht überein."
                }
            }
        }
    }
    // Each declared ID was found in byId, so equal sizes mean no record is missing: three records
    // with two declared fail here.
    require(declared.size == records.size) { "Ein Originaltermin fehlt im Quellenmanifest." }
}

/**
 * Components A, B with members A, A pass the size test but fail the set test; members A, B, C fail
 * on size.
 */
internal fun requireCompleteCalendarOriginalMembership(
    document: CalendarOriginalDocument,
    members: List<CalendarOriginalSourceMember>
) = require(document.components.size == members.size &&
    document.components.toSet() == members.map(CalendarOriginalSourceMember::component).toSet()) {
    "Das Kalenderquellen-Manifest enthält nicht alle Originalkomponenten."
}

/** Called as a plain function by the store code; the same rule as the extension. */
@JvmName("validateSourceCohortOf")
internal suspend fun validateSourceCohort(originals: CalendarOriginalDocuments, sources: List<CalendarOriginalSourcePayload>, records: List<StoredCalendarEvent>): Unit =
    originals.validateSourceCohort(sources, records)
