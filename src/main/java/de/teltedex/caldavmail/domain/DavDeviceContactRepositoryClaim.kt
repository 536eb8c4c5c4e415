/*
 * Checks whether a queued device contact push may be written, combining a binding, one of its
 * operations and the decoded push reference. requireWriteAuthority gates on binding phase,
 * seeding, provider, direction, generation and dispatch state. writeContext either returns the
 * validated native context or, for source-only references, confirms the source editor may start
 * and returns null. The require checks here fail with IllegalArgumentException.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactRepositoryClaim(
    val binding: DavDeviceBinding,
    val operation: DavDeviceOperation,
    val reference: DavDeviceContactPushReference
) {
    /**
     * Ties the native baseline to this binding and to the operation's expected provider version,
     * and rejects a missing baseline with a message key.
     */
    fun requireNativeContext(): DavDeviceContactPushContext {
        val context = reference.nativeContext
            ?: throw IllegalArgumentException("contacts.device_bridge_baseline_missing")
        context.validate()
        require(
            context.candidate.bindingId == binding.id &&
                context.candidate.nativeRevision == operation.expectedProviderVersion
        )
        // Unless recovering, a deleted baseline is accepted only for PUSH_DELETE, and never for a
        // source editor whose review mapping digest is empty.
        require(
            reference.recovery ||
                if (reference.sourceEditor && reference.reviewMappingDigest.isEmpty()) {
                    !context.deleted
                } else {
                    !context.deleted || operation.kind == DavDeviceOperationKind.PUSH_DELETE
                }
        )
        require(reference.sourceEditor || context.deleted == (operation.kind == DavDeviceOperationKind.PUSH_DELETE))
        // Refuses a raw contact id that is already mapped to a different entity key.
        require(binding.mappings.none {
            it.entityKey != reference.contactId &&
                it.providerId == context.candidate.rawId.toString()
        })
        // Refuses the claim while another current, unconfirmed, unsuperseded push on the same raw
        // contact is outstanding.
        require(binding.operations.none { other ->
            other.id != operation.id &&
                binding.currentContactOperation(other) &&
                other.state != DavDeviceOperationState.CONFIRMED &&
                !binding.davDeviceContactSuperseded(other) &&
                other.kind in setOf(
                    DavDeviceOperationKind.PUSH_UPSERT,
                    DavDeviceOperationKind.PUSH_DELETE
                ) &&
                DavDeviceContactPushReference.decode(other.payloadReference)
                    .nativeContext?.candidate?.rawId == context.candidate.rawId
        })
        return context
    }

    fun writeContext(): DavDeviceContactPushContext? =
        if (!reference.sourceOnly) requireNativeContext() else {
            require(
                binding.davDeviceContactSourceEditorCanStart(
                    operation.copy(state = DavDeviceOperationState.PREPARED)
                )
            )
            null
        }

    fun requireWriteAuthority() {
        binding.validate()
        require(
            binding.phase == DavDevicePhase.ACTIVE &&
                binding.initialSeedComplete &&
                binding.provider != null
        )
        require(
            binding.direction != DavDeviceDirection.DAV_TO_DEVICE ||
                reference.sourceEditor
        )
        require(binding.generation == operation.generation)
        require(operation.state == DavDeviceOperationState.DISPATCHING)
    }
}
