/*
 * Turns a calendar's original source documents into an encrypted "calendar.source" sync change,
 * and reads such changes back. externalize checks the snapshot for consistency and groups the
 * calendar's live records under the source document each came from. It then validates that
 * grouping, uploads each document through the shared document sync, and encrypts the encoded
 * payload with the key. hydrate reverses the path: it decrypts and decodes, then downloads each
 * group's document and checks its membership. Outgoing changes and accepted records are fixed to
 * format version 2.
 */
package de.teltedex.caldavmail.domain

class CalendarOriginalSourceSync(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String,
    private val local: CalendarOriginalDocuments,
    private val preferLocalOriginals: Boolean = false
) {
    /**
     * Built from the same service, session, key and local store, so uploads and downloads reach
     * the same storage that validation reads.
     */
    private val files = CalendarOriginalDocumentSync(service, session, key, local)

    fun externalizeDeletion(record: CollectionRecord): MorgaSyncChange {
        // Deletions from format version 1 or 2 are accepted, but the outgoing change is always
        // written as version 2 with no cipher.
        require(record.type == "calendar.source" && record.deleted && record.minimumFormatVersion in 1..2 && record.revision >= 0)
        require(record.id.isNotBlank() && record.id.length <= 200 && '\r' !in record.id && '\n' !in record.id)
        return MorgaSyncChange(record.type, record.id, record.revision, deleted = true, cipher = null, formatVersion = 2)
    }

    suspend fun externalize(snapshot: CalendarEventStoreSnapshot, id: String): MorgaSyncChange {
        val calendar = snapshot.calendars.single { it.id == id }
        val sources = snapshot.originalSources.filter { it.sourceId == calendar.sourceId }
        // A calendar without source documents passes only if its sourceId is an authoritative
        // scope, and two sources with the same document id are rejected.
        require(
            (sources.isNotEmpty() || calendar.sourceId in snapshot.authoritativeOriginalSourceScopes) &&
                sources.map { it.document.id }.distinct().size == sources.size
        )
        val sourceRecords = snapshot.records.filter { it.sourceId == calendar.sourceId }
        require(
            sourceRecords.all { it.original == null || it.conflict == null } &&
                snapshot.originalSourceConflicts.none { calendar.id in it.sourceIds }
        ) { "Bitte den Originalkonflikt vor dem Quellenabgleich auflösen." }
        val records = sourceRecords.filter { !it.deleted && it.original != null }
        require(records.map { it.recordId }.distinct().size == records.size)
        val references = sources.map { it.document }.toSet()
        // The !! here and below rests on the filter above, which keeps only records whose original
        // is non-null.
        val grouped = records.groupBy { it.original!!.document }
        require(records.all { it.original!!.document in references }) {
            "Termin und aktuelle Originalquelle stimmen nicht überein."
        }
        val members = sources.map { source ->
            grouped[source.document].orEmpty().map { record ->
                CalendarOriginalSourceMember(record.recordId, record.original!!.component)
            }
        }
        // The cohort is checked against a payload built from local documents before any upload
        // starts, so a failing cohort uploads nothing.
        val prepared = CalendarOriginalSourcePayload(calendar, sources.mapIndexed { index, source ->
            CalendarOriginalSourceGroup(
                CalendarOriginalRemoteReference("0".repeat(64), source.document),
                members[index]
            )
        })
        validateCohort(listOf(prepared), records)
        // A set gathers file ids across all uploads so shared files appear once, and sorting gives
        // the change a stable order.
        val remoteFiles = mutableSetOf<String>()
        val groups = sources.mapIndexed { index, source ->
            val upload = files.uploadWithFiles(source.document)
            remoteFiles += upload.fileIds
            CalendarOriginalSourceGroup(upload.reference, members[index])
        }
        val cipher = service.encryptCalendarSource(
            id,
            CalendarOriginalSourcePayload(calendar, groups).encode(),
            key
        )
        // The cipher must be bound to this calendar id and format version 2, the same checks
        // hydrate applies.
        require(cipher.vaultId == id && cipher.formatVersion == 2)
        return MorgaSyncChange(
            "calendar.source",
            id,
            calendar.revision,
            deleted = false,
            cipher = cipher,
            formatVersion = 2,
            fileIds = remoteFiles.sorted()
        )
    }

    suspend fun hydrate(record: MorgaSyncRecord): CalendarOriginalSourcePayload? {
        require(record.type == "calendar.source" && record.formatVersion == 2 && record.revision >= 0)
        require(record.id.isNotBlank() && record.id.length <= 200 && '\n' !in record.id && '\r' !in record.id)
        // A deleted record must carry no cipher and yields null instead of a payload.
        if (record.deleted) {
            require(record.cipher == null)
            return null
        }
        val cipher = requireNotNull(record.cipher)
        require(cipher.vaultId == record.id && cipher.formatVersion == 2)
        return CalendarOriginalSourcePayload.decode(
            record.id,
            service.openCalendarSource(record.id, cipher, key),
            record.revision
        ).also { payload ->
            payload.groups.forEach { group ->
                requireCompleteCalendarOriginalMembership(
                    files.download(group.reference, preferLocalOriginals),
                    group.members
                )
            }
        }
    }

    suspend fun validateCohort(
        sources: List<CalendarOriginalSourcePayload>,
        records: List<StoredCalendarEvent>
    ) {
        validateSourceCohort(local, sources, records)
    }

    /**
     * Gives code in the same module read access to the local document store.
     */
    internal val localDocuments: CalendarOriginalDocuments
        get() = local
}
