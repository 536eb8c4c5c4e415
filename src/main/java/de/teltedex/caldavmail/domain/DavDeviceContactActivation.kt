/*
 * Activates a DAV bridge between a local address book and a device contact container. review reads
 * the local digest and the remote card inventory and returns a choice holding both digests and the
 * card count. activate checks that neither digest has changed since review, asks the controller to
 * prepare a binding, and then calls resume. resume drives the binding through its phases: in
 * PREPARING it runs or continues the container-creation operation, and in SEEDING it hands off to
 * the controller's initial seeding. Each public call first checks device support and permission
 * and runs on the default dispatcher.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Orchestrates the two-phase local creation and initial seeding of a DAV bridge bound to a new device address book.
 *
 *  Activation revalidates both reviewed digests and then continues through [resume].
 */
class DavDeviceContactActivation internal constructor(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val repository: AddressBookRepository,
    private val gateway: AddressBookGateway,
    private val controller: DavDeviceContactController =
        DavDeviceContactController(bindings, deviceKey, repository, gateway),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
) {
    /**
     * Built from the same bindings and device key as the default controller; used here only for
     * retrying and running the container operation.
     */
    private val bridge: DavDeviceBridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * Fails with "dav_device.permission" unless containers are supported, belong to this device
     * key and have address book permission; the guarded executor repeats this check.
     */
    private suspend fun ready() {
        check(containers.supported && containers.deviceKey == deviceKey &&
            containers.hasPermission(DavDeviceKind.ADDRESS_BOOK)) { "dav_device.permission" }
    }

    private suspend fun selectable(book: AddressBook, direction: DavDeviceDirection) {
        require(repository.scope == "local" &&
            permitsDeviceContactDirection(book, direction))
        // A book that already has any matching binding is refused, so it cannot get a second
        // bridge.
        require(!bindings.list(deviceKey).any { it.matchesContactCollection(book) }) {
            "contacts.device_bridge_pending"
        }
    }

    suspend fun review(bookId: String, direction: DavDeviceDirection): DavDeviceContactActivationChoice =
        withContext(Dispatchers.Default) {
            ready()
            val book = repository.books().single { it.id == bookId }
            selectable(book, direction)
            val local = repository.davDeviceContactInitialDigest(book)
            val cards = readDavDeviceContactSourceInventory(gateway, requireNotNull(book.source))
            val uids = cards.map { VCardDocument(it.vcard).uid }
            // Duplicate UIDs are rejected; for example, three cards where two share a UID give 2
            // distinct against 3 cards and fail.
            require(uids.distinct().size == cards.size)
            DavDeviceContactActivationChoice(book, direction, local, davDeviceContactRemoteDigest(cards), cards.size)
        }

    suspend fun activate(choice: DavDeviceContactActivationChoice): Boolean = withContext(Dispatchers.Default) {
        ready()
        selectable(choice.book, choice.direction)
        // Any local change between review and activate alters the digest and rejects the choice
        // with the same conflict code as a remote change.
        require(repository.davDeviceContactInitialDigest(choice.book) == choice.localRevision) {
            "contacts.source_conflict_changed"
        }
        val addressSource = requireNotNull(choice.book.source)
        val cards = readDavDeviceContactSourceInventory(gateway, addressSource)
        require(davDeviceContactRemoteDigest(cards) == choice.remoteRevision) { "contacts.source_conflict_changed" }
        val source = DavDeviceSource(deviceKey, DavDeviceKind.ADDRESS_BOOK, choice.book.id, addressSource.url)
        val binding = controller.prepare(source, choice.book.id, choice.direction)
        // The generation from prepare is passed on, so resume checks that it works on this exact
        // binding.
        resume(binding.id, binding.generation)
    }

    suspend fun resume(id: String, generation: Long, retryRejected: Boolean = false): Boolean =
        withContext(Dispatchers.Default) {
        ready()
        var binding = requireNotNull(bindings.get(id))
        // A mismatched device, kind or generation rejects a stale id and generation pair.
        require(binding.source.deviceKey == deviceKey &&
            binding.source.kind == DavDeviceKind.ADDRESS_BOOK && binding.generation == generation)
        // The stored binding is passed through bindings.prepare again, and the phase checks below
        // read its result.
        binding = bindings.prepare(binding.source, binding.direction, binding.nativeAccountName)
        if (binding.phase == DavDevicePhase.ACTIVE) return@withContext true
        require(binding.phase == DavDevicePhase.PREPARING || binding.phase == DavDevicePhase.SEEDING)
        val setup = requireNotNull(contactSetup(binding))

        // Revalidates the setup against the current binding, scope and catalogue entry, and the selected direction.
        suspend fun currentBook(): AddressBook {
            val book = repository.books().single { it.id == setup.bookId }
            require(setup.matches(binding.source, repository.scope, book) &&
                permitsDeviceContactDirection(book, binding.direction))
            return book
        }

        val book = currentBook()
        // The result is discarded, so this only fails the call early when the source cannot be
        // read.
        readDavDeviceContactSourceInventory(gateway, requireNotNull(book.source))

        if (binding.phase == DavDevicePhase.PREPARING) {
            var operation = binding.operations.single { it.kind == DavDeviceOperationKind.CREATE_CONTAINER }
            // Only with retryRejected is a NOT_APPLIED operation retried; the operation is then
            // looked up again by id in the returned binding.
            if (retryRejected && operation.state == DavDeviceOperationState.NOT_APPLIED) {
                val retryId = operation.id
                binding = bridge.retry(binding, retryId)
                operation = binding.operations.single { it.id == retryId }
            }
            val executor = DavDeviceContainerExecutor(containers, book.name, 0)
            // Before each execution the book and permission are rechecked; any failure except
            // cancellation becomes a NotApplied receipt instead of an exception.
            val guarded = object : DavDeviceExecutor {
                override suspend fun execute(binding: DavDeviceBinding, operation: DavDeviceOperation): DavDeviceReceipt {
                    try {
                        currentBook()
                        ready()
                    } catch (error: CancellationException) { throw error } catch (_: Exception) {
                        return DavDeviceReceipt.NotApplied("contacts.source_conflict_changed")
                    }
                    return executor.execute(binding, operation)
                }

                override suspend fun inspect(binding: DavDeviceBinding, operation: DavDeviceOperation): DavDeviceReceipt? =
                    executor.inspect(binding, operation)
            }
            // An operation in any other state, such as NOT_APPLIED without retryRejected, ends the
            // call with false.
            val complete = when (operation.state) {
                DavDeviceOperationState.PREPARED -> bridge.run(id, operation.id, guarded)
                DavDeviceOperationState.DISPATCHING -> bridge.resumeContainerGuarded(id, operation.id, executor) {
                    currentBook()
                    ready()
                }
                DavDeviceOperationState.CONFIRMED -> true
                else -> false
            }
            if (!complete) return@withContext false
            // The binding is reloaded because running the operation can change the stored phase.
            binding = requireNotNull(bindings.get(id))
        }

        // Only SEEDING continues; any other phase returns true just when it is ACTIVE.
        if (binding.phase != DavDevicePhase.SEEDING) return@withContext binding.phase == DavDevicePhase.ACTIVE
        // The result of the controller's initial seeding becomes the return value.
        controller.resumeInitial(id)
    }
}
