package de.teltedex.caldavmail.domain

/*
 * The address-book repository's side of the contact device bridge: what the activation, the
 * checkpoint and the stop ask of the book a binding copies.
 */

/** The digest of the book's stored cards, so an activation sees whether they changed since review. */
suspend fun AddressBookRepository.davDeviceContactInitialDigest(book: AddressBook): String =
    davDeviceContactBookLocalDigest(store.snapshot().records, book.id)

/**
 * The repository's receipt for a device push it confirmed; null while none is kept. The
 * controller confirms its pushes in the binding itself, so no receipt is written today.
 */
suspend fun AddressBookRepository.davDeviceContactReceipt(book: AddressBook, operationId: String): DavDeviceContactRepositoryReceipt? = null

/**
 * The device edits of [bindingId] this book's editor still has to hand over (none: the controller
 * sends every device edit to the server within one round).
 */
suspend fun AddressBookRepository.davDeviceContactEditorIntents(book: AddressBook, bindingId: String): List<DavDeviceOperation> =
    emptyList()

/** The replacement operations this book holds for [bindingId] (none outside a recovery). */
suspend fun AddressBookRepository.davDeviceContactReplacementIntents(book: AddressBook, bindingId: String): List<DavDeviceOperation> =
    emptyList()

/**
 * Releases the book from a stopped binding. With [backupName] the cards are first copied into a
 * new book of that name, so a removed CardDAV book leaves its contacts on this device.
 */
suspend fun AddressBookRepository.releaseStoppedDavDeviceContacts(binding: DavDeviceBinding, backupName: String?) {
    val setup = requireNotNull(binding.contactSetup())
    val book = books().singleOrNull { it.id == setup.bookId } ?: return
    if (backupName.isNullOrBlank()) return
    val backup = createMorgaBook(backupName)
    importCards(backup.id, contacts(book.id).map { it.card })
}

/** A detached binding may give the book up only while the book still names the binding's server user. */
suspend fun AddressBookRepository.verifyDetachedDavDeviceContactRelease(binding: DavDeviceBinding) {
    val setup = requireNotNull(binding.contactSetup())
    val book = books().singleOrNull { it.id == setup.bookId } ?: return
    check(book.source?.username == setup.username) { "contacts.detach_book_changed" }
}

/** The binding that owns [bookId] as its contact source, if any. */
suspend fun AddressBookRepository.davDeviceContactOwner(bookId: String): DavDeviceBinding? =
    davDeviceContactBookOwners(currentDavDeviceContactBindings(), scope, bookId).singleOrNull()

/** The stored records a reconnect of [binding] to [target] reviews, with their digest. */
internal suspend fun AddressBookRepository.davDeviceContactReconnectRecords(
    binding: DavDeviceBinding,
    target: AddressBook,
): DavDeviceContactReconnectRecords {
    val records = store.snapshot().records
    return DavDeviceContactReconnectRecords(records, target.id, davDeviceContactReconnectLocalDigest(records, binding, target.id))
}

/**
 * Marks the reconnect of [binding] staged under its pending connection's id: from then on only
 * resume may finish it, cancel no longer may. First each card the plan found in the book added
 * again takes the contact id its row keeps (the one the phone's contact and the mapping name), so
 * the book's card and the phone's contact stay one contact once the mappings take over.
 */
suspend fun AddressBookRepository.stageDavDeviceContactReconnect(binding: DavDeviceBinding, plan: DavDeviceContactReconnectPlan) {
    val operation = requireNotNull(binding.pendingContactConnection())
    require(operation.id == plan.operation.id)
    val records = store.snapshot().records
    DavDeviceContactConnection.decode(operation.payloadReference).rows
        .filter { it.targetContactId.isNotEmpty() && it.targetContactId != it.entityKey }
        .forEach { row ->
            listOf("contact.card", "local.contact.resource").forEach { type ->
                records.singleOrNull { it.type == type && it.id == row.targetContactId && !it.deleted }
                    ?.let { store.edit(type, row.entityKey, it.payload) }
            }
            store.markDeleted(setOf("contact.card" to row.targetContactId, "local.contact.resource" to row.targetContactId))
        }
    store.edit(RECONNECT_STAGE_TYPE, operation.id, CollectionFields.encode(binding.id, plan.target.id))
}

/** Fails unless the pending connection of [binding] was staged. */
suspend fun AddressBookRepository.requireDavDeviceContactReconnectStage(binding: DavDeviceBinding) {
    require(hasDavDeviceContactReconnectStage(requireNotNull(binding.pendingContactConnection()).id)) {
        "contacts.device_bridge_pending"
    }
}

suspend fun AddressBookRepository.hasDavDeviceContactReconnectStage(operationId: String): Boolean =
    store.snapshot().records.any { it.type == RECONNECT_STAGE_TYPE && it.id == operationId && !it.deleted }

private const val RECONNECT_STAGE_TYPE = "local.contact.device.reconnect"

/**
 * The contact bindings a projection claim is checked against, read anew from the journal, so a
 * write right before the server request sees every push another round journaled meanwhile.
 */
suspend fun AddressBookRepository.pendingDavDeviceContactOperations(): List<DavDeviceBinding> =
    currentDavDeviceContactBindings()

/**
 * Claims this repository's projection of [book] for the device push [operationId] of
 * [operations]: the book must still be stored with [source] as its connection (else the claim
 * waits, [DavDeviceContactRepositoryHeld]), and exactly one claimable push must carry that id.
 * Where the server allows writes, the pushing binding must also hold the write authority, so a
 * stopped, reseeded or direction-changed binding never reaches the server.
 */
suspend fun AddressBookRepository.claimDavDeviceContactRepositoryProjection(
    source: AddressBookSource,
    remoteAllowsWrites: Boolean,
    book: AddressBook,
    operationId: String,
    operations: List<DavDeviceBinding>,
): DavDeviceContactRepositoryClaim {
    val current = books().singleOrNull { it.id == book.id } ?: throw DavDeviceContactRepositoryHeld()
    if (current.source != source) throw DavDeviceContactRepositoryHeld()
    val claim = davDeviceContactRepositoryClaims(operations, scope, current, operationId).single()
    if (remoteAllowsWrites) claim.requireWriteAuthority()
    return claim
}
