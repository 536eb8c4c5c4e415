/*
 * Builds team calendar feeds and fills in their original-format details.
 * readRetainedTeamCalendarFeeds reads each matching owned calendar collection through a hosted DAV
 * transport, decodes its metadata by the state record's format version, builds one owner feed per
 * collection and passes that feed to hydrateTeamCalendarFeeds. That function checks each feed's
 * records, then returns the feed unchanged, decodes busy-role format-2 records, or hydrates
 * details from the original source. The guard callback runs before and after each pass and is also
 * handed to the transport and the hydrator.
 */
package de.teltedex.caldavmail.domain

suspend fun hydrateTeamCalendarFeeds(
    service: MorgaCloudService,
    session: MorgaCloudSession,
    feeds: List<TeamCalendarFeed>,
    documents: CalendarOriginalDocuments,
    originalsEnabled: Boolean,
    guard: suspend () -> Unit,
): List<TeamCalendarFeed> {
    // guard runs once before any feed is mapped and once more, through also, after all feeds are
    // done.
    guard()
    return feeds.map { feed ->
        require(feed.records.all { it.formatVersion in 1..2 })
        if (feed.unverified || !feed.includesEvents) return@map feed
        when (feed.role) {
            "busy" -> {
                require(feed.originalSource == null)
                // Only format-2 records are decoded and the decoded values are not kept, so the
                // same feed object comes back; with originals disabled, only busy feeds holding a
                // format-2 record fail.
                feed.records.filter { it.formatVersion == 2 }.forEach { record ->
                    if (!originalsEnabled) error("Die Frei-/Belegtansicht benötigt das vollständige Kalenderformat.")
                    decodeTeamOriginalBusy(record, feed.sourceId, feed.name, "")
                }
                feed
            }
            else -> {
                val source = feed.originalSource
                if (source == null) {
                    // A feed without an original source may hold only format-1 records, and it
                    // passes through unchanged.
                    require(feed.records.none { it.formatVersion == 2 }) { "Der Team-Originalquellenkopf fehlt." }
                    return@map feed
                }
                if (!originalsEnabled) error("Die Teamansicht benötigt das vollständige Kalenderformat.")
                TeamCalendarOriginals(service, session, feed.id, documents, guard).hydrateDetails(feed)
            }
        }
    }.also { guard() }
}

suspend fun readRetainedTeamCalendarFeeds(
    service: MorgaCloudService,
    session: MorgaCloudSession,
    key: String,
    inventory: MorgaOwnedInventory,
    ids: List<String>?,
    selected: List<String>,
    documents: CalendarOriginalDocuments,
    originalsEnabled: Boolean,
    guard: suspend () -> Unit,
): List<TeamCalendarFeed> {
    // Only plus accounts with inventory version 1 are accepted; anything else throws before guard
    // runs.
    require(session.accountPlan == "plus" && inventory.version == 1)
    guard()
    return buildList {
        inventory.collections.filter {
            it.kind == "calendar" &&
            it.teamCalendarId != null &&
            it.isHostedDavAvailable(session.accountPlan)
        }.forEach { collection ->
            val id = requireNotNull(collection.teamCalendarId)
            // A null ids list keeps every eligible collection; otherwise only listed team calendar
            // ids are read.
            if (ids != null && id !in ids) return@forEach
            val transport = MorgaHostedDavTeamTransport(
                service,
                session,
                key,
                collection.id,
                collection.keyEpoch,
                id,
                guard,
            )
            val snapshot = transport.read()
            // single throws if the snapshot has no record with this id or more than one.
            val state = snapshot.records.single { it.id == id }
            require(!state.deleted && state.formatVersion in 1..3)
            val detailsBase64 = requireNotNull(state.details)
            // Format 3 takes the metadata from the snapshot, format 2 from the original-source header fields.
            val metadataDetails: String
            when (state.formatVersion) {
                3 -> {
                    metadataDetails = requireNotNull(snapshot.metadata?.details)
                }
                1 -> {
                    metadataDetails = detailsBase64
                }
                else -> {
                    // A format-2 header must decode to exactly six fields, tagged and bound to
                    // this id; its third field holds the metadata.
                    val root = CollectionFields.decode(detailsBase64)
                    require(
                        root.size == 6 &&
                            root[0] == "team-calendar-original-source-v1" &&
                            root[1] == id
                    )
                    metadataDetails = root[2]
                }
            }
            val metadata = service.decodeTeamCalendarMetadata(metadataDetails)
            val included = id in selected
            // For an unselected id, records stay empty and includesEvents is false, so hydration
            // returns the feed as built.
            val contentRecords =
                if (included) {
                    snapshot.records
                        .filter { it.id != id && !it.deleted }
                        .map {
                            TeamCalendarPayload(
                                it.id,
                                it.revision,
                                requireNotNull(it.details),
                                it.formatVersion,
                            )
                        }
                } else {
                    emptyList()
                }
            val feed = TeamCalendarFeed(
                id = id,
                role = "owner",
                name = metadata.name,
                unverified = false,
                records = contentRecords,
                ownerId = session.userId,
                shareTimeBuffers = snapshot.detailsBuffers ?: CalendarShareTimeBuffers(),
                separate = metadata.separate,
                sourceOrigin = metadata.sourceOrigin,
                originalSource = detailsBase64.takeIf { state.formatVersion >= 2 },
                includesEvents = included,
                protectedMetadata = snapshot.metadata,
                revision = snapshot.revision,
            )
            // The hydrator receives transport.files for the snapshot's key epoch in place of the
            // plain service.
            addAll(
                hydrateTeamCalendarFeeds(
                    transport.files(snapshot.keyEpoch),
                    session,
                    listOf(feed),
                    documents,
                    originalsEnabled,
                    guard,
                )
            )
        }
        // A final guard runs after every collection has been read and hydrated.
        guard()
    }
}
