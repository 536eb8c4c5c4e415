package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

class EncryptedDavDeviceBindings(private val storage: SecureTextStorage) {
    val changes = MutableStateFlow(0L)

    private fun key(id: String): String {
        // The id must match bindingUuid before it becomes part of a storage key.
        require(bindingUuid.matches(id))
        return "dav-device-bridge-binding-$id"
    }

    private suspend fun index(): List<Entry> {
        val serialized = storage.read("dav-device-bridge-index-v1") ?: return emptyList()
        val fields = CollectionFields.decode(serialized)
        require(fields.firstOrNull() == "dav-device-index-v1") {
            "Nicht unterstütztes DAV-Geräteverzeichnis."
        }
        // One header field plus at most 10000 entries, the same limit writeIndex enforces.
        require(fields.size <= 10001)
        val entries =
            fields.drop(1).map { value ->
                val descriptors = CollectionFields.decode(value)
                require(descriptors.size == 2)
                Entry(
                    seed = DavDeviceBinding.decode(descriptors[0]),
                    published = descriptors[1].toBooleanStrict(),
                ).also { entry ->
                    // Only a single prepared address book creation may be stored before publishing.
                    val setup = entry.seed.operations
                    if (setup.isNotEmpty()) {
                        require(
                            entry.seed.source.kind == DavDeviceKind.ADDRESS_BOOK &&
                                setup.size == 1 &&
                                setup.single().let {
                                    it.kind == DavDeviceOperationKind.CREATE_CONTAINER &&
                                        it.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
                                        it.state == DavDeviceOperationState.PREPARED &&
                                        it.generation == 1L &&
                                        it.payloadReference.isNotEmpty()
                                },
                        )
                    }
                    // The seed may carry only id, source, direction, operations and account name;
                    // every other field must hold its constructor default.
                    require(
                        entry.seed ==
                            DavDeviceBinding(
                                id = entry.seed.id,
                                source = entry.seed.source,
                                direction = entry.seed.direction,
                                operations = setup,
                                nativeAccountName = entry.seed.nativeAccountName,
                            )
                    )
                }
            }
        // Ids and sources must each be unique across the index, so one source maps to one binding.
        require(entries.map { it.seed.id }.distinct().size == entries.size)
        require(entries.map { it.seed.source }.distinct().size == entries.size)
        return entries
    }

    private suspend fun writeIndex(entries: List<Entry>) {
        require(entries.size <= 10000)
        val serialized =
            CollectionFields.encode(
                "dav-device-index-v1",
                *entries.map { it.encode() }.toTypedArray()
            )
        require(serialized.length <= 32_000_000)
        storage.write("dav-device-bridge-index-v1", serialized)
    }

    private suspend fun read(entry: Entry): DavDeviceBinding {
        val key = key(entry.seed.id)
        val serialized = storage.read(key)
        // A missing record is accepted only for an unpublished entry, whose seed then stands for
        // the full state.
        if (serialized == null) {
            check(!entry.published) { "Der gespeicherte Zustand der DAV-Gerätezuordnung fehlt." }
            return entry.seed
        }
        return DavDeviceBinding.decode(serialized).also { value ->
            require(
                value.id == entry.seed.id &&
                    value.source == entry.seed.source &&
                    value.nativeAccountName == entry.seed.nativeAccountName
            )
            // Until published, the stored record must match the seed exactly.
            require(entry.published || value == entry.seed)
        }
    }

    companion object {
        /**
         * Held in the companion, so one mutex is shared by all instances.
         */
        private val lock = Mutex()
    }
}
