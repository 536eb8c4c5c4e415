package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

/**
 * Carries a contact binding's cards: the first copy of a CardDAV book into its device address
 * book, then both ways as the binding's direction allows. The bridge's run skips contact
 * operations (requiresContactController), so this class records each one in the journal itself:
 * PREPARED (a push with its push reference), DISPATCHING before the device or the server is
 * touched, CONFIRMED with the new mapping after.
 */
class DavDeviceContactController(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val repository: AddressBookRepository,
    private val gateway: AddressBookGateway,
    private val writer: DavDeviceContactNativeWriter = defaultDavDeviceContactNativeWriter(),
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /** Starts the binding with its contact setup: the book, its scope and its server user. */
    suspend fun prepare(source: DavDeviceSource, bookId: String, direction: DavDeviceDirection): DavDeviceBinding {
        val book = repository.books().single { it.id == bookId }
        val setup = DavDeviceContactSetup(repository.scope, bookId, requireNotNull(book.source).username)
        return bridge.startContacts(source, direction, book.name, setup)
    }

    /** Copies every card of the server book to the device, then marks the first copy complete. */
    suspend fun resumeInitial(id: String): Boolean {
        var binding = requireNotNull(bindings.get(id))
        if (binding.phase == DavDevicePhase.ACTIVE) return true
        require(binding.phase == DavDevicePhase.SEEDING && binding.source.deviceKey == deviceKey)
        val book = book(binding)
        val cards = readDavDeviceContactSourceInventory(gateway, requireNotNull(book.source))
        val ids = contactIds(book)
        for (card in cards) {
            if (binding.mappings.any { it.resourceId == card.href }) continue
            binding = pull(binding, requireNotNull(ids[card.href]), card, DavDeviceOperationOrigin.INITIAL_SEED)
        }
        bridge.finishInitialCopy(binding, writer.inspect(binding).revision)
        return true
    }

    /**
     * One round both ways: server changes reach the device (unless the device side alone leads),
     * then device changes reach the server (unless the server side alone leads). A contact a
     * reconnect left to decide stays as it is on both sides; [recoveryStates] offers it instead.
     */
    suspend fun synchronize(id: String): Boolean {
        var binding = bindings.get(id) ?: return false
        if (binding.phase != DavDevicePhase.ACTIVE) return false
        val book = book(binding)
        val held = undecided(binding).map { it.entityKey }.toSet()
        if (binding.direction != DavDeviceDirection.DEVICE_TO_DAV) {
            val cards = readDavDeviceContactSourceInventory(gateway, requireNotNull(book.source))
            val ids = contactIds(book)
            for (card in cards) {
                val mapping = binding.mappings.singleOrNull { it.resourceId == card.href }
                if (mapping != null && (mapping.remoteVersion == card.etag || mapping.entityKey in held)) continue
                binding = pull(binding, mapping?.entityKey ?: requireNotNull(ids[card.href]), card, DavDeviceOperationOrigin.USER_CHANGE)
            }
            for (mapping in binding.mappings.filter { m -> m.entityKey !in held && cards.none { it.href == m.resourceId } }) {
                binding = pull(binding, mapping.entityKey, null, DavDeviceOperationOrigin.USER_CHANGE)
            }
        }
        if (binding.direction != DavDeviceDirection.DAV_TO_DEVICE) binding = push(binding, book, held)
        val offered = recoveries(binding, book)
        states.update { current -> current + (binding.id to offered) }
        return true
    }

    /** Operations a stop must not leave half-done are settled before the stop is requested. */
    suspend fun restoreStopIntents(id: String) {
        val binding = bindings.get(id) ?: return
        binding.operations.filter { it.state == DavDeviceOperationState.DISPATCHING && binding.requiresContactController(it) }
            .forEach { settle(requireNotNull(bindings.get(id)), it) }
    }

    /** True once no contact operation of the stopped binding is left dispatching. */
    suspend fun recoverStopped(id: String): Boolean {
        restoreStopIntents(id)
        val binding = bindings.get(id) ?: return true
        return binding.operations.none { it.state == DavDeviceOperationState.DISPATCHING && binding.requiresContactController(it) }
    }

    /**
     * Applies the user's choice for a contact whose device and server sides both changed: the
     * chosen card goes to the book (the server first), then as the server holds it to the phone,
     * in place of the suspended step the choice settles.
     */
    suspend fun resolveRecovery(recovery: DavDeviceContactRecoveryReview, choice: DavDeviceContactRecoveryChoice) {
        val binding = requireNotNull(bindings.get(recovery.bindingId))
        val book = book(binding)
        val card = when (choice) {
            DavDeviceContactRecoveryChoice.SAVED -> recovery.saved
            DavDeviceContactRecoveryChoice.DEVICE -> recovery.deviceProposal ?: recovery.deviceCard
            DavDeviceContactRecoveryChoice.SOURCE -> recovery.source?.let { VCardDocument(it.vcard) }
        }
        val stored = repository.contacts(book.id).singleOrNull { it.id == recovery.operation.entityKey }
        if (card == null) stored?.let { repository.delete(book, it) }
        else repository.save(book, stored?.id ?: recovery.operation.entityKey, card, stored?.card)
        pull(binding, recovery.operation.entityKey, repository.resource(recovery.operation.entityKey), DavDeviceOperationOrigin.USER_CHANGE, recovery.operation)
        states.update { current -> current + (binding.id to current[binding.id].orEmpty().filterNot { it == recovery }) }
    }

    private suspend fun book(binding: DavDeviceBinding): AddressBook {
        val setup = requireNotNull(binding.contactSetup())
        return repository.books().single { it.id == setup.bookId }
    }

    // The repository's contact id of each server href, after the book took the server's state.
    private suspend fun contactIds(book: AddressBook): Map<String, String> {
        repository.refresh(book)
        return repository.store.snapshot().records
            .filter { it.type == "local.contact.resource" && !it.deleted && it.payload.isNotEmpty() }
            .filter { record -> repository.contacts(book.id).any { it.id == record.id } }
            .associate { AddressBookRepository.fields(it.payload, 3)[0] to it.id }
    }

    /**
     * Writes one server card ([card] null: its removal) to the device and records the new mapping;
     * with [parent], the suspended step it replaces, as a recovery over the phone's own state.
     */
    private suspend fun pull(
        expected: DavDeviceBinding,
        contactId: String,
        card: CardDavContact?,
        origin: DavDeviceOperationOrigin,
        parent: DavDeviceOperation? = null,
    ): DavDeviceBinding {
        val setup = requireNotNull(expected.contactSetup())
        val mapping = expected.mappings.singleOrNull { it.entityKey == contactId }
        val base = mapping?.let(DavDeviceContactSourceCheckpoint::fromMapping)
        val rawId = mapping?.providerId?.toLong()
        val inventory = writer.inspect(expected)
        val live = rawId != null && inventory.rawContacts.any { it.id == rawId && it.long("deleted") == 0L }
        val before = when {
            rawId == null -> null
            live -> DavDeviceContactPushContext.live(readDavDeviceContactProjection(expected, rawId))
            else -> DavDeviceContactPushContext.deleted(expected, inventory, rawId)
        }
        val href = card?.href ?: requireNotNull(mapping).resourceId
        val reference = DavDeviceContactPullReference(
            source = expected.source,
            repositoryScope = setup.repositoryScope,
            bookId = setup.bookId,
            username = setup.username,
            contactId = contactId,
            href = href,
            remoteVersion = card?.etag.orEmpty(),
            targetDigest = card?.vcard?.importedVCardUid() ?: "deleted",
            previousMappingDigest = mapping?.davDeviceContactMappingDigest().orEmpty(),
            previousCardDigest = base?.sourceDigest.orEmpty(),
            before = before,
            previousSourceDeleted = base?.sourceDeleted ?: false,
            agreedDeletion = parent == null && before?.deleted == true && card == null,
            reviewedNative = parent != null || before?.deleted == true && card != null,
            recovery = parent != null,
        )
        val operation = DavDeviceOperation(
            id = newCalendarRecordId(),
            generation = expected.generation,
            kind = if (card == null) DavDeviceOperationKind.PULL_DELETE else DavDeviceOperationKind.PULL_UPSERT,
            origin = origin,
            entityKey = contactId,
            payloadReference = reference.encode().let { payload ->
                parent?.let { DavDeviceContactReplacement.forOperation(it, payload).encode() } ?: payload
            },
            expectedRemoteVersion = card?.etag.orEmpty(),
            expectedProviderVersion = before?.candidate?.nativeRevision.orEmpty(),
        )
        var binding = dispatching(bridge.enqueue(expected, operation), operation.id)
        val after = writer.apply(
            DavDeviceContactNativeWrite(binding, operation.copy(state = DavDeviceOperationState.DISPATCHING), inventory, rawId, href, card?.let { VCardDocument(it.vcard) }),
        ) {}
        val written = after.rawContacts.singleOrNull { it.text("sync2") == contactId && it.long("deleted") == 0L }
        val native = written?.let { DavDeviceContactPushContext.live(readDavDeviceContactProjection(binding, it.id)) }
        binding = requireNotNull(bindings.get(binding.id))
        return confirm(binding, operation.id, contactId, native?.let {
            DavDeviceContactSourceCheckpoint(
                binding.source, setup.repositoryScope, setup.bookId, contactId, setup.username, href,
                card?.etag.orEmpty(), card?.vcard?.importedVCardUid() ?: "deleted", it, operation.id,
            )
        })
    }

    /**
     * Device edits since the last mapping go to the server: an edited raw contact is merged into
     * its server card, a deleted one removes the card, a new one becomes a new card.
     */
    private suspend fun push(expected: DavDeviceBinding, book: AddressBook, held: Set<String>): DavDeviceBinding {
        var binding = expected
        val setup = requireNotNull(binding.contactSetup())
        val inventory = writer.inspect(binding)
        val stored = repository.contacts(book.id)
        for (row in inventory.rawContacts) {
            val key = row.text("sync2").orEmpty()
            val mapping = binding.mappings.singleOrNull { it.entityKey == key || it.providerId == row.id.toString() }
            val deleted = row.long("deleted") == 1L
            if (mapping != null && mapping.providerVersion == davDeviceContactNativeRevision(inventory, row.id)) continue
            if (mapping == null && (deleted || key.isNotEmpty()) || mapping != null && mapping.entityKey in held) continue
            val base = mapping?.let(DavDeviceContactSourceCheckpoint::fromMapping)
            val contact = stored.singleOrNull { it.id == key }
            val revision = davDeviceContactNativeRevision(inventory, row.id)
            if (deleted) {
                val entity = requireNotNull(mapping).entityKey
                val (journaled, operationId) = pushing(binding, DavDeviceOperationKind.PUSH_DELETE, DavDeviceContactPushReference(
                    binding.source, setup.repositoryScope, setup.bookId, entity, setup.username, base?.sourceDigest.orEmpty(), "deleted",
                    DavDeviceContactPushContext.deleted(binding, inventory, row.id),
                ), mapping.remoteVersion, revision)
                contact?.let { guarded(journaled, book, operationId) { gateway -> repository.delete(book, it, gateway) } }
                binding = confirm(journaled, operationId, entity, null)
                continue
            }
            val current = readDavDeviceContactProjection(binding, row.id)
            val card = when {
                contact == null -> current.card.withPhoto(current.photo)
                else -> proposal(contact.card, base, current) ?: continue
            }
            val expectedDigest = base?.sourceDigest.orEmpty()
            val proposedDigest = card.raw.importedVCardUid()
            if (proposedDigest == expectedDigest) continue
            val reference = { id: String ->
                DavDeviceContactPushReference(
                    binding.source, setup.repositoryScope, setup.bookId, id, setup.username, expectedDigest, proposedDigest,
                    DavDeviceContactPushContext.live(current),
                )
            }
            // An edit is journaled before the server write; a new card has no contact id until
            // the repository saved it, so its push is journaled right after.
            var operationId = ""
            if (contact != null) {
                pushing(binding, DavDeviceOperationKind.PUSH_UPSERT, reference(contact.id), mapping?.remoteVersion.orEmpty(), revision)
                    .let { binding = it.first; operationId = it.second }
            }
            val saved = if (contact == null) repository.save(book, null, card, null) else {
                guarded(binding, book, operationId) { gateway -> repository.save(book, contact.id, card, contact.card, gateway) }
            }
            if (contact == null) {
                pushing(binding, DavDeviceOperationKind.PUSH_UPSERT, reference(saved.id), "", revision)
                    .let { binding = it.first; operationId = it.second }
            }
            val resource = repository.store.snapshot().records.single { it.type == "local.contact.resource" && it.id == saved.id }
            val fields = AddressBookRepository.fields(resource.payload, 3)
            binding = confirm(binding, operationId, saved.id, DavDeviceContactSourceCheckpoint(
                binding.source, setup.repositoryScope, setup.bookId, saved.id, setup.username, fields[0],
                fields[1], fields[2].importedVCardUid(), DavDeviceContactPushContext.live(current), operationId,
            ), row.id)
        }
        return binding
    }

    // The phone's edits since [base]'s baseline merged into [card]; null without a baseline.
    private fun proposal(card: VCardDocument, base: DavDeviceContactSourceCheckpoint?, current: DavDeviceContactProjection): VCardDocument? =
        base?.native?.baseline?.let {
            mergeDavDeviceContactProjection(card, it.projection(), current, it.candidate.photoDigest != current.candidate().photoDigest)
        }

    // A reconnect's suspended steps for linked contacts that no later operation replaced: what the
    // user still has to decide.
    private fun undecided(binding: DavDeviceBinding): List<DavDeviceOperation> = binding.operations.filter { operation ->
        operation.state == DavDeviceOperationState.SUSPENDED && binding.currentContactOperation(operation) &&
            !binding.davDeviceContactSuperseded(operation) && binding.mappings.any { it.entityKey == operation.entityKey }
    }

    /** Each undecided contact as the phone, the book and the server hold it now. */
    private suspend fun recoveries(binding: DavDeviceBinding, book: AddressBook): List<DavDeviceContactRecoveryReview> {
        val waiting = undecided(binding)
        if (waiting.isEmpty()) return emptyList()
        val inventory = writer.inspect(binding)
        val records = repository.store.snapshot().records
        return waiting.map { operation ->
            val mapping = binding.mappings.single { it.entityKey == operation.entityKey }
            val row = inventory.rawContacts.singleOrNull { it.id.toString() == mapping.providerId }
            val current = row?.takeIf { it.long("deleted") == 0L }?.let { readDavDeviceContactProjection(binding, it.id) }
            val held = DavDeviceContactRecoveryRecords(
                records.singleOrNull { it.type == "contact.card" && it.id == operation.entityKey && !it.deleted },
                records.singleOrNull { it.type == "local.contact.resource" && it.id == operation.entityKey && !it.deleted },
                records.singleOrNull { it.type == "local.contact.conflict" && it.id == operation.entityKey && !it.deleted },
            )
            val saved = held.contactRaw?.let(::VCardDocument)
            DavDeviceContactRecoveryReview(
                bindingId = binding.id,
                operation = operation,
                mappingDigest = davDeviceContactMappingDigest(mapping),
                recordsDigest = held.digest(),
                href = mapping.resourceId,
                source = held.resourceCard,
                sourceAvailable = held.resource != null,
                native = current?.let(DavDeviceContactPushContext::live)
                    ?: row?.let { DavDeviceContactPushContext.deleted(binding, inventory, it.id) },
                nativeAvailable = current != null,
                deviceCard = current?.let { it.card.withPhoto(it.photo) },
                deviceProposal = current?.let { now -> saved?.let { proposal(it, DavDeviceContactSourceCheckpoint.fromMapping(mapping), now) } },
                savedPresent = saved != null,
                saved = saved,
                initial = false,
                sourceWritable = book.writable,
            )
        }
    }

    /**
     * Journals a device change as the calendar side does: PREPARED with its push reference, then
     * DISPATCHING. An earlier push of the contact that was not applied is replaced by this one
     * (suspended, with the replacement edge naming it), so the repository claim no longer counts it
     * as a second push of the same phone contact.
     */
    private suspend fun pushing(
        binding: DavDeviceBinding,
        kind: DavDeviceOperationKind,
        reference: DavDeviceContactPushReference,
        remoteVersion: String,
        providerVersion: String,
    ): Pair<DavDeviceBinding, String> {
        val parent = binding.operations.lastOrNull {
            it.entityKey == reference.contactId && it.state == DavDeviceOperationState.NOT_APPLIED &&
                (it.kind == DavDeviceOperationKind.PUSH_UPSERT || it.kind == DavDeviceOperationKind.PUSH_DELETE) &&
                binding.currentContactOperation(it)
        }
        val operation = DavDeviceOperation(
            id = newCalendarRecordId(),
            generation = binding.generation,
            kind = kind,
            origin = DavDeviceOperationOrigin.USER_CHANGE,
            entityKey = reference.contactId,
            payloadReference = reference.encode().let { payload ->
                parent?.let { DavDeviceContactReplacement.forOperation(it, payload).encode() } ?: payload
            },
            expectedRemoteVersion = remoteVersion,
            expectedProviderVersion = providerVersion,
        )
        val current = if (parent == null) binding else bindings.replace(binding, binding.copy(
            revision = binding.revision + 1,
            operations = binding.operations.map {
                if (it.id == parent.id) it.copy(state = DavDeviceOperationState.SUSPENDED) else it
            },
        ))
        return dispatching(bridge.enqueue(current, operation), operation.id) to operation.id
    }

    /**
     * Runs the server write of the dispatching push [operationId] through a
     * [GuardedAddressBookGateway]: right before the request it claims the book's projection for
     * this push and checks the phone's contact is still the one the push was built from. A push
     * that failed before its write was released, or that the server refused because the card
     * changed there, is settled as not applied; the next round journals the edit anew.
     */
    private suspend fun <T> guarded(
        binding: DavDeviceBinding,
        book: AddressBook,
        operationId: String,
        write: suspend (AddressBookGateway) -> T,
    ): T {
        val source = requireNotNull(book.source)
        val released = Ref.BooleanRef()
        val claim = repository.claimDavDeviceContactRepositoryProjection(
            source, source.writable, book, operationId, repository.pendingDavDeviceContactOperations(),
        )
        val checked = GuardedAddressBookGateway(
            gateway = gateway,
            allowWrites = source.writable,
            repository = repository,
            source = source,
            beforeWrite = { context ->
                val unchanged = if (context.deleted) context.matches(writer.inspect(binding))
                else context.matches(readDavDeviceContactProjection(binding, context.candidate.rawId))
                if (!unchanged) throw DavDeviceContactWritePreconditionChanged()
            },
            beforeAbsentNativeWrite = {},
            mutationReleased = released,
            onMutationReleased = {},
            book = book,
            operationId = operationId,
            claim = claim,
        )
        return try {
            write(checked)
        } catch (error: Exception) {
            if (!released.element || error is CardDavPreconditionFailed) {
                bindings.get(binding.id)?.let { current ->
                    current.operations.singleOrNull { it.id == operationId && it.state == DavDeviceOperationState.DISPATCHING }
                        ?.let { settle(current, it) }
                }
            }
            throw error
        }
    }

    private suspend fun dispatching(binding: DavDeviceBinding, operationId: String): DavDeviceBinding =
        bindings.replace(binding, binding.copy(
            revision = binding.revision + 1,
            operations = binding.operations.map {
                if (it.id == operationId) it.copy(state = DavDeviceOperationState.DISPATCHING) else it
            },
        ))

    /**
     * Stores the outcome: the journaled operation CONFIRMED and the contact's mapping replaced by
     * [checkpoint]'s, or dropped when the contact is gone.
     */
    private suspend fun confirm(
        binding: DavDeviceBinding,
        operationId: String,
        contactId: String,
        checkpoint: DavDeviceContactSourceCheckpoint?,
        rawId: Long? = null,
    ): DavDeviceBinding {
        val next = binding.copy(
            revision = binding.revision + 1,
            operations = binding.operations.map {
                if (it.id == operationId) it.copy(state = DavDeviceOperationState.CONFIRMED) else it
            },
            mappings = binding.mappings.filterNot {
                it.entityKey == contactId || (rawId != null && it.providerId == rawId.toString())
            } + listOfNotNull(checkpoint?.mapping()),
        )
        return bindings.replace(binding, next)
    }

    // A contact operation left DISPATCHING by a stopped process is taken as not applied; the next
    // round compares device and server again and redoes what is missing.
    private suspend fun settle(binding: DavDeviceBinding, operation: DavDeviceOperation) {
        bindings.replace(binding, binding.copy(
            revision = binding.revision + 1,
            operations = binding.operations.map {
                if (it.id == operation.id) it.copy(state = DavDeviceOperationState.NOT_APPLIED) else it
            },
        ))
    }

    companion object {
        private val states = MutableStateFlow<Map<String, List<DavDeviceContactRecoveryReview>>>(emptyMap())

        /** The contacts waiting for a recovery choice, by binding id. */
        val recoveryStates: StateFlow<Map<String, List<DavDeviceContactRecoveryReview>>> get() = states
    }
}
