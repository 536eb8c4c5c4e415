/*
 * Checks whether a detached calendar binding can be reconnected to a chosen account and returns a
 * plan holding the account selection, a direction comparison and the principal seen along the way.
 * The stored binding must match the caller's device, kind and generation. The setup is decoded
 * from the binding's container-creation operation. A reconnect source reader and a wrapped
 * principal reader are then passed to DavDeviceCalendarDirectionReview. The wrapper stores each
 * principal it accepts in a local variable that goes into the plan, so the plan's principal stays
 * null if the comparison never reads one.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarReconnectReview(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val accounts: suspend () -> List<AccountDraft> = { defaultAccountStore().list() },
    private val originals: CalendarOriginalDocuments = CalendarOriginalDocuments(platformSecureTextStorage()),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity = ::readDefaultDavCalendarPrincipal,
    private val read: suspend (AccountDraft, CalendarCollection) -> List<CalDavResource> = { account, calendar ->
        defaultCalendarEventReader().loadResourceInventory(account, calendar)
    },
) {
    suspend fun review(
        id: String,
        generation: Long,
        accountKey: String,
        requested: DavDeviceDirection,
    ): DavDeviceCalendarReconnectPlan {
        // A missing binding raises DavDeviceBindingChanged, so callers can tell a vanished binding
        // from a rejected one.
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        // The generation check rejects a binding that changed since the caller read it; any failed
        // condition throws IllegalArgumentException.
        require(
            binding.phase == DavDevicePhase.DETACHED &&
                binding.initialSeedComplete &&
                binding.source.deviceKey == deviceKey &&
                binding.source.kind == DavDeviceKind.CALENDAR &&
                binding.generation == generation,
        )
        val selection = DavDeviceCalendarReviewAccount(id, generation, binding.source, accountKey)
        // single throws unless exactly one CREATE_CONTAINER operation exists, so a binding with
        // none or with duplicates cannot be reviewed.
        val setup = DavDeviceCalendarSetup.decode(binding.operations.single { it.kind == DavDeviceOperationKind.CREATE_CONTAINER }.payloadReference)
        val source = DavDeviceCalendarSourceReader
            .forReconnect(bindings, deviceKey, accounts, selection, read)
        // Set only after the owner check passes, so a rejected principal never reaches the plan.
        var observedPrincipal: CalendarPrincipalIdentity? = null
        // Checks that the stored owner address belongs to the read principal and remembers that principal.
        val verifiedPrincipal: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity = { account, calendar ->
            val principal = principalReader(account, calendar)
            val ownerOk = setup.ownerAddress.isEmpty() || (
                principal.addressSetAvailable &&
                    principal.mailboxAddresses.any { it.equals(setup.ownerAddress, ignoreCase = true) }
                )
            require(
                ownerOk,
            ) {
                "Die bisherige eigene Kalenderadresse gehört nicht zum ausgewählten DAV-Principal."
            }
            observedPrincipal = principal
            principal
        }
        val comparison = DavDeviceCalendarDirectionReview(
            bindings = bindings,
            deviceKey = deviceKey,
            source = source,
            originals = originals,
            contents = contents,
            containers = containers,
            principalReader = verifiedPrincipal,
        ).review(id, generation, requested, true, accountKey)
        // The plan is built only after the comparison returns, so observedPrincipal holds the last
        // principal the comparison accepted.
        return DavDeviceCalendarReconnectPlan(
            selection = selection,
            comparison = comparison,
            principal = observedPrincipal,
        )
    }
}
