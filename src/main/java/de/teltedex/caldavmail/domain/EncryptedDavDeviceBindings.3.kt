package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedDavDeviceBindings(
    private val storage: SecureTextStorage,
    private val changes: MutableStateFlow<Long>,
) {
    companion object {
        /**
         * Shared by every instance, so all prepares run one at a time.
         */
        private val lock = Mutex()
    }

    suspend fun prepare(
        source: DavDeviceSource,
        direction: DavDeviceDirection,
        nativeLabel: String,
        contactSetup: DavDeviceContactSetup?,
    ): DavDeviceBinding = lock.withLock {
        source.validate()
        if (contactSetup != null) {
            require(source.kind == DavDeviceKind.ADDRESS_BOOK)
            contactSetup.validate()
        }
        val entries = index()
        val existing = entries.firstOrNull { entry ->
            entry.seed.source == source || calendarConnectionSource(read(entry)) == source
        }
        if (existing != null) {
            val binding = read(existing)
            if (binding.phase == DavDevicePhase.DETACHED) throw DavDeviceBindingDetached()
            // A contact setup may reuse only a binding with the same direction whose recorded
            // setup is absent or equal.
            require(contactSetup == null || binding.direction == direction && contactSetup(binding) in listOf(null, contactSetup))
            // An unpublished entry is an interrupted earlier prepare; rewrite its record and
            // publish it rather than create a second binding.
            if (existing.published) return@withLock binding
            storage.write(key(binding.id), binding.encode())
            writeIndex(entries.map { if (it == existing) it.copy(published = true) else it })
            // Always a new value, so the state flow emits on every publish.
            changes.value += 1
            binding
        } else {
            val id = newCalendarRecordId()
            // Control characters become spaces; a high surrogate left dangling by the cut is dropped.
            val safeName = nativeLabel.trim()
                .take(120)
                .map { if (it < ' ' || it == '\u007f') ' ' else it }
                .joinToString("")
                .trim()
                .let { if (it.lastOrNull()?.isHighSurrogate() == true) it.dropLast(1) else it }
            val setupOperation = contactSetup?.let {
                DavDeviceOperation(
                    localRevisionId = newCalendarRecordId(),
                    representedSequence = 1,
                    kind = DavDeviceOperationKind.CREATE_CONTAINER,
                    origin = DavDeviceOperationOrigin.ADMINISTRATION,
                    payload = it.encode(),
                )
            }
            val setup = DavDeviceBinding(
                id = id,
                source = source,
                direction = direction,
                pendingOperations = listOfNotNull(setupOperation),
                destinationName = if (safeName.isBlank()) "morga-dav-$id" else "$safeName ($id)",
            )
            setup.validate()
            val seed = Entry(setup, false)
            // Indexed unpublished before the record is written, so a crash in between leaves an
            // entry that the next prepare finds and completes in the branch above.
            writeIndex(entries + seed)
            storage.write(key(setup.id), setup.encode())
            writeIndex(entries + seed.copy(published = true))
            changes.value += 1
            setup
        }
    }

}
