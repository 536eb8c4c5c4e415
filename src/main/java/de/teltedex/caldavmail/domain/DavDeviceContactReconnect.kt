/*
 * Builds, applies and backs out a plan that links a device contact binding to a CardDAV address
 * book, either reconnecting a detached binding or changing an active binding's direction. review
 * reads three snapshots: the repository's local target records, the remote cards and the native
 * raw contacts. It turns every mapping, unclaimed card, unclaimed target contact and unmapped
 * native row into a plan item, and adds one configuration operation that records the digests and
 * revisions of those snapshots. connect checks that the snapshots still match, writes a detached
 * binding carrying that operation, stages the plan in the repository and then activates it through
 * completeStaged. resume repeats that activation step, and cancel backs out a connection only
 * while no stage exists.
 */
package de.teltedex.caldavmail.domain

/**
 * Links a device contact binding to a configured CardDAV contact address book
 * and reconciles its mappings, source cards and local target contacts.
 */
class DavDeviceContactReconnect(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val repository: AddressBookRepository,
    private val gateway: AddressBookGateway,
    private val inventory: suspend (DavDeviceBinding) -> DavDeviceContactInventory =
        DavDeviceContactInventoryLoader(),
    private val projection: suspend (DavDeviceBinding, Long) -> DavDeviceContactProjection =
        ::readDavDeviceContactProjection
) {
    /**
     * Built from the same bindings and deviceKey as this class; review, connect, resume and cancel
     * each run their whole body inside its contentBarrier.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * Returns a plan without connecting. The only binding write it can make is flagging an
     * unreleased detached binding as released.
     */
    suspend fun review(
        id: String,
        targetBookId: String,
        direction: DavDeviceDirection
    ): DavDeviceContactReconnectPlan = bridge.contentBarrier {
        // An unknown id fails here with IllegalArgumentException before any other check runs.
        val read = requireNotNull(bindings.get(id))
        // The binding must be a seeded address-book binding of this device, detached or active,
        // with no connection already pending.
        require(
            read.source.kind == DavDeviceKind.ADDRESS_BOOK &&
                read.source.deviceKey == deviceKey &&
                read.phase in setOf(DavDevicePhase.DETACHED, DavDevicePhase.ACTIVE) &&
                read.initialSeedComplete &&
                read.pendingContactConnection() == null
        )
        // An ACTIVE binding means this review only changes direction on its current book; a
        // DETACHED binding is being reconnected.
        val changingDirection = read.phase == DavDevicePhase.ACTIVE
        if (changingDirection) {
            // A direction change must pick a different direction, must not have a released source
            // and must not have unsettled contact operations.
            require(
                read.direction != direction &&
                    !read.contactSourceReleased &&
                    !read.hasUnsettledContactOperations()
            ) { "contacts.device_bridge_pending" }
        }
        // A detached binding not yet released is first checked by the repository, then stored with
        // its revision raised and contactSourceReleased set. Later steps use the returned binding,
        // so the final equality check compares against this stored value.
        var binding = if (changingDirection || read.contactSourceReleased) read else {
            repository.verifyDetachedDavDeviceContactRelease(read)
            bindings.replace(
                read,
                read.copy(revision = read.revision + 1, contactSourceReleased = true)
            )
        }
        val books = repository.books()
        // single throws if no book, or more than one book, has targetBookId.
        val target = books.single { it.id == targetBookId }
        val previous = requireNotNull(binding.contactSetup())
        // Changing direction must keep the book the binding already uses.
        require(!changingDirection || target.id == previous.bookId)
        val setup = DavDeviceContactSetup(
            repositoryScope = repository.scope,
            bookId = target.id,
            username = requireNotNull(target.source).username
        )
        // The new setup must match the binding's source and the target, must keep the previous
        // username, and the target must permit the requested direction.
        require(
            setup.matches(binding.source, repository.scope, target) &&
                setup.username == previous.username &&
                target.permitsDeviceContactDirection(direction)
        )
        // For a direction change the book's current contact owner must be this binding; for a
        // reconnect the book must have no owner. In both cases it must have no configured source
        // links.
        require(
            repository.davDeviceContactOwner(target.id)?.id ==
                (if (changingDirection) binding.id else null) &&
                repository.configuredContactSourceLinks(target.id).isEmpty()
        )
        val records = repository.davDeviceContactReconnectRecords(binding, target)
        val cards = readDavDeviceContactSourceInventory(gateway, requireNotNull(target.source))
        val byUid = davDeviceContactSourcesByUid(cards)
        // Two remote cards sharing one UID make the UID lookup ambiguous, so review stops.
        require(byUid.values.all { it.size == 1 }) { "contacts.source_conflict_changed" }
        val owned = inventory(binding)
        // This id names the configuration operation and also becomes the checkpoint operation id
        // of every mapping found unchanged.
        val operationId = newCalendarRecordId()
        val generation = binding.generation + 1
        val items = ArrayList<DavDeviceContactReconnectItem>()
        val rows = ArrayList<DavDeviceContactConnectionRow>()
        // These sets record hrefs and target ids already claimed by mappings, so the later loops
        // handle only leftovers.
        val usedSources = LinkedHashSet<String>()
        val usedTargets = LinkedHashSet<String>()
        // Each existing mapping yields exactly one item and one connection row; its operation is
        // null when nothing changed.
        for (mapping in binding.mappings) {
            val base = DavDeviceContactSourceCheckpoint.fromMapping(mapping)
            val original = records.original(binding, mapping)
            val source = byUid[original.uid]?.single()
            // If the original UID no longer has a card, no card may still sit at the old href,
            // since that would be the same resource under a new UID.
            require(source != null || cards.none { it.href == base.href }) {
                "contacts.source_conflict_changed"
            }
            // Native rows are matched by comparing their numeric id, as text, with the mapping's
            // providerId.
            val raw = owned.rawContacts.singleOrNull { it.id.toString() == mapping.providerId }
            // Without a native row, a missing-native proof is built from the providerId and the
            // inventory revision. requireAbsent checks it against the card's current href or else
            // the checkpoint href.
            val absentProof = if (raw == null) DavDeviceContactMissingNative(
                mapping.providerId.toLong(),
                owned.revision
            ).also {
                it.requireAbsent(binding, mapping.entityKey, source?.href ?: base.href, owned)
            } else null
            if (raw != null) {
                // A filled sync1 or sync2 column must name this binding and this entity key; a row
                // tagged for another one is rejected.
                require(raw.text("sync1").isNullOrEmpty() || raw.text("sync1") == binding.id)
                require(raw.text("sync2").isNullOrEmpty() || raw.text("sync2") == mapping.entityKey)
            }
            // Rows flagged deleted are not projected, so they get a deleted push context instead
            // of a live one.
            val view = if (raw != null && raw.long("deleted") != 1L) projection(binding, raw.id) else null
            // Context is null only when the native row is absent, deleted when the row is flagged
            // deleted, and live otherwise.
            val context = if (absentProof != null) null else if (view == null) {
                DavDeviceContactPushContext.deleted(
                    binding,
                    owned,
                    requireNotNull(raw).id
                )
            } else DavDeviceContactPushContext.live(view)
            // The projection must describe the same native revision the inventory reported for
            // that row; otherwise the two reads saw different states.
            if (context != null) {
                require(
                    context.candidate.nativeRevision ==
                        davDeviceContactNativeRevision(owned, requireNotNull(raw).id)
                )
            }
            if (source != null) usedSources += source.href
            val cached = records.targetContact(original.uid)
            if (cached != null) usedTargets += cached.id
            val saved = cached?.let(records::saved)
            // True when the cached target has a saved record whose raw text differs from the
            // current card. For example, saved "A" against remote "B" gives true, and a saved
            // record against a vanished card also gives true.
            val savedDelete = cached != null && records.hasSaved(cached) && saved?.raw !=
                source?.vcard
            // A mapping counts as unchanged only if both sides are still live and identical to its
            // checkpoint: same href, checkpoint sourceDigest equal to the card's importedVCardUid,
            // same native data, matching acknowledged text, and photos either both empty or
            // proven.
            val unchanged =
                !savedDelete && !base.sourceDeleted && context != null && !context.deleted &&
                    !base.native.deleted &&
                    source != null && source.href == base.href &&
                    source.vcard.importedVCardUid() == base.sourceDigest &&
                    context.candidate.sameData(base.native.candidate) &&
                    davDeviceContactAckTextMatches(
                        VCardDocument(source.vcard),
                        requireNotNull(view).card,
                        view.postals
                    ) &&
                    (
                        context.candidate.photoDigest.isEmpty() &&
                            davDeviceContactSourcePhotoDigest(original).isEmpty() ||
                            davDeviceContactOriginalPhotoProven(
                                binding,
                                base.operationId,
                                davDeviceContactSourcePhotoDigest(original)
                            )
                        )
            // Every checkpoint moves to the target book. Unchanged mappings adopt the card's etag
            // and the new operation id; changed ones keep their old remote version and operation
            // id.
            val checkpoint = base.copy(
                bookId = target.id,
                remoteVersion = if (unchanged) requireNotNull(source).etag.orEmpty() else base.remoteVersion,
                operationId = if (unchanged) operationId else base.operationId
            ).mapping()
            val operation = if (unchanged) null else pending(
                binding,
                setup,
                checkpoint,
                original,
                source,
                saved,
                savedDelete,
                context,
                generation,
                mapping.entityKey,
                missingNative = absentProof
            )
            items += DavDeviceContactReconnectItem(
                operation,
                mapping.entityKey,
                original,
                source,
                saved,
                savedDelete,
                context,
                cached?.id.orEmpty()
            )
            // On activation each row's mapping becomes the binding's mapping, and its pending
            // operation, if any, is appended.
            rows += DavDeviceContactConnectionRow(
                mapping.entityKey,
                davDeviceContactMappingDigest(mapping),
                checkpoint,
                cached?.id.orEmpty(),
                operation,
                base.operationId,
                original.raw.importedVCardUid(),
                davDeviceContactSourcePhotoDigest(original)
            )
        }
        // Cards not claimed by any mapping reuse a matching target contact id when the records
        // have one, otherwise a fresh id. With no checkpoint or context, they become PULL_UPSERT
        // unless a differing saved record forces a push.
        for (source in cards.filterNot { it.href in usedSources }) {
            val original = VCardDocument(source.vcard)
            val target = records.targetContact(original.uid)
            if (target != null) usedTargets += target.id
            val saved = target?.let(records::saved)
            val delete = target != null && records.hasSaved(target) && saved?.raw != source.vcard
            val entity = target?.id ?: newCalendarRecordId()
            val operation = pending(
                binding,
                setup,
                null,
                original,
                source,
                saved,
                delete,
                null,
                generation,
                entity
            )
            items += DavDeviceContactReconnectItem(
                operation,
                entity,
                original,
                source,
                saved,
                delete,
                null,
                target?.id.orEmpty()
            )
        }
        // Target contacts that no mapping or card claimed and that are not deleted are re-read
        // from the third decoded payload field. A saved one becomes PUSH_UPSERT of that card; an
        // unsaved one becomes PULL_DELETE.
        for (target in records.targetContacts.filterNot {
            it.id in usedTargets || it.deleted
        }) {
            val original = VCardDocument(CollectionFields.decode(target.payload)[2] as String)
            val delete = records.hasSaved(target)
            val savedCard = delete.takeIf { it }?.let { original }
            val source = records.resource(target)
            val operation = pending(
                binding,
                setup,
                null,
                original,
                null,
                savedCard,
                delete,
                null,
                generation,
                target.id,
                source?.href
            )
            items += DavDeviceContactReconnectItem(
                operation,
                target.id,
                original,
                null,
                savedCard,
                delete,
                null,
                target.id
            )
        }
        // Native rows without a mapping must be untouched; each becomes a suspended push.
        for (raw in owned.rawContacts.filter { row ->
            binding.mappings.none { it.providerId == row.id.toString() }
        }) {
            // An unmapped native row must be live and untagged; anything else is treated as an
            // unsettled bridge state.
            require(
                raw.long("deleted") == 0L &&
                    raw.text("sync1").isNullOrEmpty() &&
                    raw.text("sync2").isNullOrEmpty()
            ) { "contacts.device_bridge_pending" }
            val view = projection(binding, raw.id)
            val context = DavDeviceContactPushContext.live(view)
            require(
                context.candidate.nativeRevision == davDeviceContactNativeRevision(owned, raw.id)
            )
            val entity = newCalendarRecordId()
            // The new card is derived from the live native data and photo under the fresh entity
            // id, using the target source's vCard version for new contacts.
            val original = newDavDeviceContactSourceCard(
                context,
                view.photo,
                entity,
                target.source.newContactVCardVersion()
            )
            // The expected digest is empty because no remote card exists yet; the proposed digest
            // is that of the newly derived card.
            val reference = DavDeviceContactPushReference(
                binding.source,
                setup.repositoryScope,
                setup.bookId,
                contactId = entity,
                username = setup.username,
                expectedCardDigest = "",
                proposedCardDigest = original.raw.importedVCardUid(),
                nativeContext = context,
                nativeDerivationPhotoDigest = davDeviceContactSourcePhotoDigest(original)
            )
            // No connection row is added for this entity, so its operation ends up in the
            // connection's extra list.
            items += DavDeviceContactReconnectItem(
                DavDeviceOperation(
                    newCalendarRecordId(),
                    generation,
                    DavDeviceOperationKind.PUSH_UPSERT,
                    DavDeviceOperationOrigin.USER_CHANGE,
                    entity,
                    reference.encode(),
                    "",
                    context.candidate.nativeRevision,
                    DavDeviceOperationState.SUSPENDED
                ),
                entity,
                original,
                null,
                null,
                false,
                context
            )
        }
        // The inventory is read again after all projections; a changed revision means native
        // contacts moved during review.
        val completedInventory = inventory(binding)
        require(completedInventory.revision == owned.revision) { "contacts.source_conflict_changed" }
        // The binding must still equal the one used throughout, including any release write made
        // above.
        require(bindings.get(id) == binding) { "contacts.source_conflict_changed" }
        val remoteDigest = davDeviceContactRemoteDigest(cards)
        // Collects the operations of items that have no row: unclaimed cards, leftover target
        // contacts and unmapped native rows. Mapping items always have a row, so their possibly
        // null operations never reach mapNotNull.
        val extra = items.mapNotNull { item ->
            item.operation.takeIf { _ ->
                rows.none { it.entityKey == item.entityKey }
            }
        }
        // Connect compares the stored native revision, remote digest and local digest against
        // fresh reads. previousDirection is set only for a direction change, and cancel uses it to
        // choose the phase to restore.
        val reference = DavDeviceContactConnection(
            previous,
            setup,
            direction,
            owned.revision,
            remoteDigest,
            records.digest,
            rows,
            extra,
            previousDirection = binding.direction.takeIf { changingDirection }
        )
        val operation = DavDeviceOperation(
            operationId,
            generation,
            DavDeviceOperationKind.CONFIGURE_CALENDAR,
            DavDeviceOperationOrigin.ADMINISTRATION,
            payloadReference = reference.encode()
        )
        // Nothing in the plan is applied yet; connect must receive this exact binding for the plan
        // to be accepted.
        DavDeviceContactReconnectPlan(binding, target, operation, items)
    }

    /**
     * Builds one suspended operation for a plan item: a push when delete is set, otherwise a pull.
     */
    private fun pending(
        binding: DavDeviceBinding,
        setup: DavDeviceContactSetup,
        checkpoint: DavDeviceMapping?,
        original: VCardDocument,
        source: CardDavContact?,
        saved: VCardDocument?,
        delete: Boolean,
        context: DavDeviceContactPushContext?,
        generation: Long,
        entityKey: String,
        targetHref: String? = null,
        missingNative: DavDeviceContactMissingNative? = null
    ): DavDeviceOperation {
        // The href falls back from the checkpoint resource to the card href to the given href,
        // then to a path under the collection. For example, collectionId "/books/a/" and entityKey
        // "x" give "/books/a/x.vcf".
        val target = checkpoint?.resourceId
            ?: source?.href
            ?: targetHref
            ?: "${binding.source.collectionId.trimEnd('/')}/$entityKey.vcf"
        val kind: DavDeviceOperationKind
        val payload = if (delete) {
            // Pushing without a saved card deletes the remote resource; pushing with one upserts
            // it. The proposed digest falls back to "deleted".
            kind = if (saved == null) DavDeviceOperationKind.PUSH_DELETE
            else DavDeviceOperationKind.PUSH_UPSERT
            DavDeviceContactPushReference(
                binding.source,
                setup.repositoryScope,
                setup.bookId,
                entityKey,
                setup.username,
                source?.vcard?.importedVCardUid().orEmpty(),
                saved?.raw?.importedVCardUid() ?: "deleted",
                context,
                recovery = true,
                previousSourcePhotoDigest = davDeviceContactSourcePhotoDigest(
                    source?.let { VCardDocument(it.vcard) } ?: original
                ),
                reviewMappingDigest = checkpoint?.let { davDeviceContactMappingDigest(it) }.orEmpty(),
                reviewSourceAbsent = source == null,
                sourceEditor = true,
                recoveryHref = target,
                missingNative = missingNative
            ).encode()
        } else {
            // A pull with no remote card deletes locally; otherwise it upserts from the card.
            kind = if (source == null) DavDeviceOperationKind.PULL_DELETE
            else DavDeviceOperationKind.PULL_UPSERT
            DavDeviceContactPullReference(
                binding.source,
                setup.repositoryScope,
                setup.bookId,
                setup.username,
                entityKey,
                target,
                source?.etag.orEmpty(),
                source?.vcard?.importedVCardUid() ?: "deleted",
                checkpoint?.let { davDeviceContactMappingDigest(it) }.orEmpty(),
                original.raw.importedVCardUid(),
                context,
                davDeviceContactSourcePhotoDigest(original),
                reviewedNative = context != null || source == null || missingNative != null,
                previousSourceDeleted = checkpoint?.let {
                    DavDeviceContactSourceCheckpoint.fromMapping(it).sourceDeleted
                } ?: false,
                noSourceResource = context == null && source == null,
                localDiscard = context == null && source == null,
                missingNative = missingNative
            ).encode()
        }
        // The operation carries the card's etag and the context's native revision as its expected
        // versions, and it starts suspended.
        return DavDeviceOperation(
            newCalendarRecordId(),
            generation,
            kind,
            DavDeviceOperationOrigin.USER_CHANGE,
            entityKey,
            payload,
            source?.etag.orEmpty(),
            context?.candidate?.nativeRevision.orEmpty(),
            DavDeviceOperationState.SUSPENDED
        )
    }

    /**
     * Applies a plan only if the binding and all three snapshots still match what review recorded.
     */
    suspend fun connect(plan: DavDeviceContactReconnectPlan): DavDeviceBinding =
        bridge.contentBarrier {
            val current = requireNotNull(bindings.get(plan.binding.id))
            // Any binding write since review, including another review's release flag, makes the
            // plan stale.
            require(current == plan.binding)
            val reference = DavDeviceContactConnection.decode(plan.operation.payloadReference)
            val records = repository.davDeviceContactReconnectRecords(
                current,
                plan.target
            )
            require(records.digest == reference.localRevision)
            val nativeInventory = inventory(current)
            require(nativeInventory.revision == reference.nativeRevision) {
                "contacts.source_conflict_changed"
            }
            val cards = readDavDeviceContactSourceInventory(gateway, requireNotNull(plan.target.source))
            require(davDeviceContactRemoteDigest(cards) == reference.remoteRevision) {
                "contacts.source_conflict_changed"
            }
            // The binding stays DETACHED while the configuration operation is appended, so
            // activation happens only after staging succeeds.
            val connected = current.copy(
                phase = DavDevicePhase.DETACHED,
                generation = plan.operation.generation,
                revision = current.revision + 1,
                operations = current.operations + plan.operation,
                contactSourceReleased = true
            )
            // Both this step and completeStaged must pass the same transition check.
            require(davDeviceContactConnectionTransition(current, connected))
            // No other binding of this device may already own a contact source on the same
            // repository scope and book.
            require(bindings.list(deviceKey).none { other ->
                other.id != current.id && other.ownsContactSource() &&
                    other.contactOwnedSetup()?.let {
                        it.repositoryScope == reference.target.repositoryScope &&
                            it.bookId == reference.target.bookId
                    } == true
            })
            // The binding is written before the repository stage. resume can then run
            // completeStaged again from the stored binding if activation does not finish here.
            val prepared = bindings.replace(current, connected)
            repository.stageDavDeviceContactReconnect(prepared, plan)
            completeStaged(prepared)
        }

    suspend fun resume(id: String): DavDeviceBinding = bridge.contentBarrier {
        completeStaged(requireNotNull(bindings.get(id)))
    }

    /**
     * Turns a staged, detached binding into an active one using the rows and extra operations
     * decoded from its pending configuration operation.
     */
    private suspend fun completeStaged(binding: DavDeviceBinding): DavDeviceBinding {
        val operation = requireNotNull(binding.pendingContactConnection())
        val reference = DavDeviceContactConnection.decode(operation.payloadReference)
        // Activation goes ahead only after the repository confirms the stage for this binding.
        repository.requireDavDeviceContactReconnectStage(binding)
        val activated = binding.copy(
            phase = DavDevicePhase.ACTIVE,
            revision = binding.revision + 1,
            direction = reference.direction,
            inventoryRevision = reference.nativeRevision,
            contactSourceReleased = false,
            mappings = reference.rows.map { it.mapping },
            operations = binding.operations.map {
                // The configuration operation is confirmed in place; the rows' pending operations
                // and the extra operations are appended after it.
                if (it.id == operation.id) {
                    it.copy(state = DavDeviceOperationState.CONFIRMED)
                } else it
            } + reference.rows.mapNotNull { it.pending } + reference.extra
        )
        require(davDeviceContactConnectionTransition(binding, activated))
        return bindings.replace(
            binding,
            activated
        )
    }

    /**
     * Backs out a pending connection; it is refused once the repository holds a stage for that
     * operation.
     */
    suspend fun cancel(id: String): DavDeviceBinding = bridge.contentBarrier {
        val binding = requireNotNull(bindings.get(id))
        val operation = requireNotNull(binding.pendingContactConnection())
        require(!repository.hasDavDeviceContactReconnectStage(operation.id)) {
            "contacts.device_bridge_pending"
        }
        // A recorded previousDirection marks a direction change, so the binding returns to ACTIVE
        // with its source unreleased. Otherwise it returns to DETACHED and released.
        val active = DavDeviceContactConnection.decode(
            operation.payloadReference
        ).previousDirection != null
        bindings.replace(
            binding,
            binding.copy(
                phase = if (active) DavDevicePhase.ACTIVE else DavDevicePhase.DETACHED,
                revision = binding.revision + 1,
                contactSourceReleased = !active,
                operations = binding.operations.map {
                    // The configuration operation is kept but set to SUSPENDED rather than
                    // removed.
                    if (it.id == operation.id) {
                        it.copy(state = DavDeviceOperationState.SUSPENDED)
                    } else it
                }
            )
        )
    }
}
