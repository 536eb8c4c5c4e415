/*
 * Wraps an AddressBookGateway and delegates every call except put and delete to it. Those two
 * first require the etag to equal the claim's expected remote version, then call the gateway's
 * checked variants with checkWrite as the pre-write hook. checkWrite re-claims the repository
 * projection several times and rejects the write when writes are disallowed or the remote has
 * changed. Once every check has passed, it sets the shared mutationReleased flag and calls
 * onMutationReleased.
 */
package de.teltedex.caldavmail.domain

import kotlin.jvm.internal.Ref

internal class GuardedAddressBookGateway(
    private val gateway: AddressBookGateway,
    private val allowWrites: Boolean,
    private val repository: AddressBookRepository,
    private val source: AddressBookSource,
    private val beforeWrite: suspend (DavDeviceContactPushContext) -> Unit,
    private val beforeAbsentNativeWrite: suspend () -> Unit,
    private val mutationReleased: Ref.BooleanRef,
    private val onMutationReleased: () -> Unit,
    private val book: AddressBook,
    private val operationId: String,
    private val claim: DavDeviceContactRepositoryClaim
) : AddressBookGateway by gateway {
    // Re-validates the repository claim and the remote state right before a remote mutation.
    private suspend fun checkWrite() {
        repository.claimDavDeviceContactRepositoryProjection(
            source = source,
            remoteAllowsWrites = allowWrites,
            book = book,
            operationId = operationId,
            operations = repository.pendingDavDeviceContactOperations()
        )
        // The projection is claimed once before this check, so a failing claim throws before the
        // allowWrites rejection.
        if (!allowWrites) throw DavDeviceContactRepositoryUnconfirmed()
        val claim = repository.claimDavDeviceContactRepositoryProjection(
            source = source,
            remoteAllowsWrites = allowWrites,
            book = book,
            operationId = operationId,
            operations = repository.pendingDavDeviceContactOperations()
        )
        if (claim.reference.reviewSourceAbsent) {
            // The UID comes first from a single deleted local resource record for the contact,
            // then from a single contact card. The vCard is the third of three payload fields, and
            // zero or several matches leave it null.
            val uid = repository.store.snapshot().records.singleOrNull {
                it.type == "local.contact.resource" &&
                    it.id == claim.reference.contactId &&
                    it.deleted
            }?.let { VCardDocument(AddressBookRepository.fields(it.payload, 3)[2]).uid }
                ?: repository.store.snapshot().records.singleOrNull {
                    it.type == "contact.card" &&
                        it.id == claim.reference.contactId
                }?.let { VCardDocument(AddressBookRepository.fields(it.payload, 3)[2]).uid }
            // In the non-recovery case, single throws unless exactly one mapping has this contact
            // id.
            val href = if (claim.reference.recovery) {
                claim.reference.recoveryHref
            } else {
                claim.binding.mappings.single { it.entityKey == claim.reference.contactId }.resourceId
            }
            // A null token asks for a complete listing. A partial result fails the require just
            // like a card that reuses the href or the UID.
            val remote = gateway.changes(source, null)
            require(remote.full && remote.cards.none {
                it.href == href ||
                    VCardDocument(it.vcard).validate().uid == uid
            }) { "contacts.source_conflict_changed" }
        }
        val fresh = repository.claimDavDeviceContactRepositoryProjection(
            source = source,
            remoteAllowsWrites = allowWrites,
            book = book,
            operationId = operationId,
            operations = repository.pendingDavDeviceContactOperations()
        )
        // A claim with a write context runs beforeWrite. Otherwise it runs
        // beforeAbsentNativeWrite.
        fresh.writeContext()?.let { beforeWrite(it) } ?: beforeAbsentNativeWrite()
        // This final claim only needs to succeed, and any exception here leaves the flag unset.
        repository.claimDavDeviceContactRepositoryProjection(
            source = source,
            remoteAllowsWrites = allowWrites,
            book = book,
            operationId = operationId,
            operations = repository.pendingDavDeviceContactOperations()
        ).writeContext()
        mutationReleased.element = true
        onMutationReleased()
    }

    override suspend fun put(
        source: AddressBookSource,
        href: String,
        etag: String?,
        vcard: String
    ): CardDavContact {
        // A null etag passes only when the expected version is also null.
        require(etag == claim.operation.expectedRemoteVersion)
        return gateway.putChecked(
            source = source,
            href = href,
            etag = etag,
            vcard = vcard,
            beforeWrite = ::checkWrite
        )
    }

    override suspend fun delete(
        source: AddressBookSource,
        href: String,
        etag: String?
    ) {
        // The same version rule as put applies before the checked delete.
        require(etag == claim.operation.expectedRemoteVersion)
        gateway.deleteChecked(
            source = source,
            href = href,
            etag = etag,
            beforeWrite = ::checkWrite
        )
    }
}
