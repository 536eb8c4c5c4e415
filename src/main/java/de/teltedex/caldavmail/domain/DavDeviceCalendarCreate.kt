package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex

class DavDeviceCalendarCreate(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    internal val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents,
    writer: DavDeviceCalendarWriter,
    principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity,
    remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote)? = null,
) {
    private val principalReader = principalReader
    private var recreationTransactions: DavDeviceCalendarNativeTransactions =
        defaultDavDeviceCalendarNativeTransactions()
    private val bridge = DavDeviceBridge(bindings, device)

    private val executor = DavDeviceCalendarCreateExecutor(
        originals = originals,
        contents = contents,
        remoteFactory = { binding, operation -> checkNotNull(remoteFactory)(binding, operation) },
    )
    private val claim =
        DavDeviceCalendarCreateClaim(bindings, device, originals, contents, writer)

    constructor(
        bindings: EncryptedDavDeviceBindings,
        device: String,
        source: DavDeviceCalendarSourceReader,
        originals: CalendarOriginalDocuments,
        contents: DavDeviceCalendarContents,
        writer: DavDeviceCalendarWriter,
        principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity,
        transactions: DavDeviceCalendarNativeTransactions,
        remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote)? = null,
    ) : this(bindings, device, source, originals, contents, writer, principalReader, remoteFactory) {
        // Replaces the default set up during primary construction.
        recreationTransactions = transactions
    }

    private suspend fun current(id: String): DavDeviceBinding {
        val binding = bindings.get(id) ?: throw IllegalArgumentException("Required value was null.")
        // A binding owned by another device or of a non-calendar kind is rejected with
        // IllegalArgumentException.
        require(binding.source.deviceKey == device && binding.source.kind == DavDeviceKind.CALENDAR)
        return binding
    }

    private suspend fun active(id: String, generation: Long): DavDeviceBinding {
        val binding = current(id)
        // Any drift since the caller read the binding (phase, generation, incomplete seed, or a
        // DAV-to-device-only direction) is reported as DavDeviceBindingChanged rather than an
        // argument error.
        if (binding.phase != DavDevicePhase.ACTIVE || binding.generation != generation ||
            !binding.initialSeedComplete || binding.direction == DavDeviceDirection.DAV_TO_DEVICE
        ) {
            throw DavDeviceBindingChanged()
        }
        return binding
    }

    // Acknowledges every create awaiting a claim; stops at the first one that fails.
    suspend fun claimKnown(id: String): Boolean {
        val binding = current(id)
        // With nothing awaiting a claim this returns true.
        return davCalendarCreatesAwaitingClaim(binding).all { acknowledge(id, it) }
    }

    companion object {
        /**
         * Held in the companion, so one mutex is shared by every instance.
         */
        private val lock = Mutex()
    }
}
