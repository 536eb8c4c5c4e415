/*
 * Creates or deletes a device container for a binding through DavDeviceContainers and returns a
 * receipt. execute, resume and inspect first validate the binding and require a dispatching,
 * administration-origin create or delete operation. execute turns a device rejection into
 * NotApplied, while resume and inspect throw instead. perform inspects the current state first and
 * returns early when the outcome is already visible, so repeating a call does not act twice.
 * Calendar creation also applies and verifies the payload's calendar setup.
 */
package de.teltedex.caldavmail.domain

/**
 * Vollzieht ausschließlich Kalender-/Adressbuchcontainer derselben Installation.
 */
class DavDeviceContainerExecutor(
    private val containers: DavDeviceContainers,
    private val displayName: String,
    private val color: Int,
) : DavDeviceExecutor {
    /**
     * Starts with the default configuration; the secondary constructor replaces it after the
     * primary constructor and init block have run.
     */
    private var calendarConfiguration: DavDeviceCalendarConfiguration =
        defaultDavDeviceCalendarConfiguration()

    init {
        require(displayName.isNotBlank())
    }

    constructor(
        containers: DavDeviceContainers,
        displayName: String,
        color: Int,
        configuration: DavDeviceCalendarConfiguration,
    ) : this(containers, displayName, color) {
        this.calendarConfiguration = configuration
    }

    private fun DavDeviceOperation.calendarOnlySetup(
        binding: DavDeviceBinding,
    ): DavDeviceCalendarSetup? {
        // An empty payload means there is no setup to apply or verify.
        if (payloadReference.isEmpty()) return null
        require(kind == DavDeviceOperationKind.CREATE_CONTAINER)
        // An address-book payload is decoded but its result is dropped, so only calendars yield a
        // setup for the configuration steps.
        return if (binding.source.kind == DavDeviceKind.ADDRESS_BOOK) {
            DavDeviceContactSetup.decode(payloadReference)
            null
        } else {
            DavDeviceCalendarSetup.decode(payloadReference)
        }
    }

    private fun validateOperation(binding: DavDeviceBinding, operation: DavDeviceOperation) {
        binding.validate()
        // The operation must belong to this binding and already be in the DISPATCHING state.
        require(
            operation in binding.operations &&
                operation.state == DavDeviceOperationState.DISPATCHING,
        )
        require(operation.origin == DavDeviceOperationOrigin.ADMINISTRATION)
        require(
            operation.kind in setOf(
                DavDeviceOperationKind.CREATE_CONTAINER,
                DavDeviceOperationKind.DELETE_CONTAINER,
            ),
        )
    }

    /** Liefert einen Ablehnungsgrund, falls das Gerät die Operation nicht ausführen kann. */
    private suspend fun rejection(binding: DavDeviceBinding): String? {
        // Checks run in a fixed order, so only the first failing reason is reported. For example,
        // an unsupported bridge reports unavailable even if the device key also differs.
        if (!containers.supported) return "device.bridge.unavailable"
        if (containers.deviceKey != binding.source.deviceKey) return "device.bridge.other_device"
        return if (!containers.hasPermission(binding.source.kind)) {
            "device.bridge.permission_missing"
        } else {
            null
        }
    }

    override suspend fun execute(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt {
        validateOperation(binding, operation)
        // The operation is DISPATCHING at this point, so a PREPARED copy is checked to ask whether
        // it could have been dispatched.
        require(operation.copy(state = DavDeviceOperationState.PREPARED).canDispatch(binding))

        // A rejection is returned as a receipt rather than thrown, unlike in inspect and resume.
        rejection(binding)?.let { reason ->
            return DavDeviceReceipt.NotApplied(reason)
        }
        return perform(binding, operation)
    }

    override suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt? {
        validateOperation(binding, operation)
        // Here a rejection throws, because the outcome cannot be observed without the device.
        check(rejection(binding) == null) {
            "Der Ausgang der lokalen Geräteoperation kann derzeit nicht geprüft werden."
        }
        return observed(binding, operation, containers.inspect(binding))
    }

    suspend fun resume(binding: DavDeviceBinding, operation: DavDeviceOperation): DavDeviceReceipt {
        validateOperation(binding, operation)
        require(operation.copy(state = DavDeviceOperationState.PREPARED).canDispatch(binding))
        check(rejection(binding) == null) {
            "Die lokale Geräteoperation kann derzeit nicht sicher fortgesetzt werden."
        }
        return perform(binding, operation)
    }

    private fun checkedProvider(
        binding: DavDeviceBinding,
        provider: DavDeviceProvider,
    ): DavDeviceProvider {
        provider.validate(binding.source.kind)
        // The provider must match the binding's native account name and the account type of its
        // kind. Once the binding records a provider, any other provider fails.
        require(
            provider.accountName == binding.nativeAccountName &&
                provider.accountType == binding.source.kind.nativeAccountType,
        )
        binding.provider?.let {
            require(provider == it)
        }
        return provider
    }

    private suspend fun observed(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
        state: DavDeviceContainerState,
    ): DavDeviceReceipt? {
        // A provider that is present is checked for every operation kind, including delete.
        state.provider?.let { checkedProvider(binding, it) }
        return when (operation.kind) {
            DavDeviceOperationKind.CREATE_CONTAINER ->
                if (!state.ready) null else checkedProvider(
                    binding,
                    state.provider ?: error("Required value was null."),
                ).also { provider ->
                    operation.calendarOnlySetup(binding)?.let { setup ->
                        val configurationState = calendarConfiguration.read(binding, provider)
                        // Returns null from observed, not just from the lambda, so a ready
                        // container whose calendar configuration does not match counts as not yet
                        // created.
                        if (!configurationState.matches(binding, setup)) return null
                    }
                }.let(DavDeviceReceipt::ContainerCreated)
            DavDeviceOperationKind.DELETE_CONTAINER ->
                if (state.absent) DavDeviceReceipt.ContainerAbsent else null
            else -> error("Keine lokale Containeroperation.")
        }
    }

    private suspend fun perform(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
    ): DavDeviceReceipt {
        val before = containers.inspect(binding)
        // An outcome already visible before acting is returned without calling the device again.
        observed(binding, operation, before)?.let { return it }
        when (operation.kind) {
            DavDeviceOperationKind.CREATE_CONTAINER -> {
                val created =
                    checkedProvider(binding, containers.create(binding, displayName, color))
                // A provider seen before creation must be the same one that create returns.
                before.provider?.let {
                    require(created == it)
                }
                operation.calendarOnlySetup(binding)?.let { setup ->
                    calendarConfiguration.initialize(binding, created, operation, setup)
                }
                val after = containers.inspect(binding)
                // After creating, the result must be observable; otherwise this throws instead of
                // returning a receipt.
                return observed(binding, operation, after)
                    ?: error("Die eigene Kalenderanlage wurde nicht vollständig bestätigt.")
            }
            // Delete is not re-inspected afterwards; ContainerAbsent is returned directly after
            // the call.
            DavDeviceOperationKind.DELETE_CONTAINER -> containers.delete(binding)
            else -> error("Keine lokale Containeroperation.")
        }
        return DavDeviceReceipt.ContainerAbsent
    }
}
