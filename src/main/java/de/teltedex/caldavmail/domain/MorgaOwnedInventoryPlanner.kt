/*
 * Builds an inventory submission from decoded records and the server's inventory. It first checks
 * record keys and revisions, then merges server collections, team collections and collections
 * derived from addressbook and calendar source records through define. It then maps each live
 * record of a known type to its collection. define keeps one definition per id and rejects a later
 * one whose kind, origin or team calendar ID differs. The result lists collections by id and
 * memberships by type then id.
 */
package de.teltedex.caldavmail.domain

internal fun planOwnedInventory(
    server: MorgaOwnedInventory,
    records: List<MorgaDecodedInventoryRecord>,
    boundBookIds: Set<String>,
    teamCollections: List<MorgaOwnedCollection>,
    operationId: String
): MorgaOwnedInventorySubmission {
    // Each (type, id) pair may appear only once, so a duplicate record fails with
    // IllegalArgumentException.
    require(records.map { it.wire.type to it.wire.id }.distinct().size == records.size)
    // Revisions must lie between 1 and the server's recordRevision; with a recordRevision of 0,
    // every record fails.
    require(records.all { it.wire.revision in 1..server.recordRevision })
    val definitions = server.collections.associateBy { it.id }.toMutableMap()
    // Two server collections with the same id would collapse into one map entry, so the size check
    // rejects them.
    require(definitions.size == server.collections.size)

    // Teamkalender müssen Kalender mit Teamkalender-ID und Herkunft "morga" oder "shared" sein.
    teamCollections.forEach { collection ->
        require(
            collection.kind == "calendar" && collection.teamCalendarId != null &&
                collection.origin in setOf("morga", "shared")
        )
        // A team collection that clashes with a server definition of the same id fails instead of
        // overwriting it.
        define(definitions, collection)
    }
    val serverTeamCalendars = definitions.values
        .filter { it.teamCalendarId != null && it.origin == "morga" && !it.deleted }
        .map { it.teamCalendarId }
        .toSet()
    // Each required team calendar must be backed by a non-deleted definition of origin "morga",
    // whether it came from the server or the team list.
    if (!serverTeamCalendars.containsAll(server.requiredTeamCalendars)) {
        throw IllegalArgumentException(
            "Für einen eigenen Teamkalender fehlen die aktuellen Herkunftsdaten."
        )
    }

    // Records are wrapped as CollectionRecord only to reuse directCardDavOrigins; the result is
    // the set of book IDs that have a direct CardDAV origin.
    val origins = records.map {
        CollectionRecord(
            it.wire.type, it.wire.id, it.payload, it.wire.revision, 0, false,
            it.wire.deleted, true
        )
    }.directCardDavOrigins().map { it.bookId }.toSet()
    // Live books are collected before the loop, so a contact may point at a book that is listed
    // after it.
    val liveBooks = records
        .filter { it.wire.type == "contact.addressbook" && !it.wire.deleted }
        .map { it.wire.id }
        .toMutableSet()
    records.forEach { item ->
        when (item.wire.type) {
            "contact.addressbook" -> if (item.wire.deleted) {
                // A deletion only marks an existing definition; deleting an unknown book adds
                // nothing.
                definitions[item.wire.id]?.let { define(definitions, it.copy(deleted = true)) }
            } else {
                // The first book field is the kind, which addressBookProvenance combines with the
                // binding and origin flags.
                val kind = AddressBookRepository.bookFields(item.payload)[0]
                val info = addressBookProvenance(
                    kind, item.wire.id in boundBookIds, item.wire.id in origins
                )
                define(
                    definitions,
                    MorgaOwnedCollection(item.wire.id, "addressbook", info.origin)
                )
            }
            "calendar.source" -> {
                if (!item.wire.deleted) {
                    // Live sources are decoded only to check the payload: format version 2 uses
                    // the original-source codec, other versions the definition codec, and the
                    // results are discarded.
                    if (item.wire.formatVersion == 2)
                        CalendarOriginalSourcePayload.decode(
                            item.wire.id, item.payload, item.wire.revision
                        )
                    else
                        MorgaCalendarDefinition.decode(
                            item.wire.id, item.payload, item.wire.revision
                        )
                }
                // Deleted sources are defined too, so a deleted source with no earlier entry
                // becomes a deleted collection.
                define(
                    definitions,
                    MorgaOwnedCollection(
                        item.wire.id, "calendar", "morga", deleted = item.wire.deleted
                    )
                )
            }
        }
    }

    val memberships = records.mapNotNull { item ->
        if (item.wire.deleted) return@mapNotNull null
        val collectionId = when (item.wire.type) {
            "calendar.event" -> {
                val event = CalendarEventStoreCodec.decodeRecord(
                    item.payload, item.wire.revision, false
                )
                // The decoded event must carry the same id as the wire record.
                require(event.recordId == item.wire.id)
                val collection = calendarInventoryCollection(event)
                // A derived collection is added only when absent. An existing entry must match its
                // kind and origin and have no team calendar ID, so events never land in team
                // calendars.
                if (!definitions.containsKey(collection.id)) define(definitions, collection)
                require(
                    definitions[collection.id]?.let {
                        it.kind == collection.kind &&
                            it.origin == collection.origin &&
                            it.teamCalendarId == null
                    } == true
                )
                collection.id
            }
            "contact.card" -> requireNotNull(
                AddressBookRepository.childBookId(item.wire.type, item.payload)
            ).also {
                require(it in liveBooks) { "Für einen Kontakt fehlt das aktive Adressbuch." }
            }
            "calendar.source" -> item.wire.id
            "contact.addressbook" -> item.wire.id
            else -> return@mapNotNull null
        }
        val definition = requireNotNull(definitions[collectionId]) {
            "Die Sammlungszuordnung ist unvollständig."
        }
        // A live object may not belong to a collection that is marked deleted, for example an
        // event whose derived collection was deleted on the server.
        require(!definition.deleted) {
            "Ein aktives Objekt gehört zu einer gelöschten Sammlung."
        }
        MorgaOwnedMembership(item.wire.type, item.wire.id, collectionId)
    }
    // Sorting makes the submission independent of record order and map order.
    return MorgaOwnedInventorySubmission(
        server.recordRevision, server.generation, operationId,
        definitions.values.sortedBy { it.id },
        memberships.sortedWith(compareBy({ it.type }, { it.id }))
    )
}

private fun define(
    target: MutableMap<String, MorgaOwnedCollection>,
    collection: MorgaOwnedCollection
) {
    val previous = target[collection.id]
    require(
        previous == null || (
            previous.kind == collection.kind &&
                previous.origin == collection.origin &&
                previous.teamCalendarId == collection.teamCalendarId
            )
    ) { "Die Herkunft einer bestehenden Sammlung ist nicht eindeutig." }
    // An existing entry keeps its fields and takes only the new deleted flag, so a later live
    // definition can also undelete it.
    target[collection.id] = if (previous == null) collection else
        previous.copy(deleted = collection.deleted)
}

internal fun externalCalendarInventoryId(sourceId: String): String {
    // The source id is encoded with a fixed label, passed through importedVCardUid, and stripped
    // of its "urn:uuid:" prefix.
    val named = importedVCardUid(
        CollectionFields.encode("inventory-external-calendar-v1", sourceId)
    ).removePrefix("urn:uuid:")
    // Versionsziffer der UUID auf 4 setzen.
    return named.replaceRange(14, 15, "4").toString()
}
