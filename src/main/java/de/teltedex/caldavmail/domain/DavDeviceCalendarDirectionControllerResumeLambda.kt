/*
 * Completes a confirmed calendar direction switch. It requires the binding to still be SWITCHING
 * at the expected generation and runs the source checkpoint for the confirmed operation. It then
 * checks the provider inventory against the observed direction and against the operation's
 * expected provider version before committing.
 */
package de.teltedex.caldavmail.domain

internal class DavDeviceCalendarDirectionControllerResumeLambda(private val controller: DavDeviceCalendarDirectionController,
        private val id: String, private val generation: Long,
        private val confirmed: DavDeviceOperation) : suspend () -> DavDeviceBinding {
    override suspend fun invoke(): DavDeviceBinding {
        val current = controller.bindings[id]
            ?: throw DavDeviceBindingChanged()
        if (current.phase != DavDevicePhase.SWITCHING || current.generation != generation)
            throw DavDeviceBindingChanged()
        controller.sourceCheckpoint(current, confirmed)
        val after = controller.contents.inventory(current)
        if (!davCalendarDirectionObserved(
                current, confirmed, DavDeviceCalendarConfigurationState(after.calendar.values)) ||
            controller.beforeRevision(current, confirmed, after) !=
                confirmed.expectedProviderVersion)
            throw DavDeviceCalendarDirectionReviewChanged()
        // The pending direction becomes the active one, and inventoryRevision is a digest over the
        // remote version, the new provider revision and the generation.
        val next = current.copy(
            revision = current.revision + 1L,
            phase = davCalendarDirectionCompletionPhase(confirmed),
            direction = checkNotNull(current.pendingDirection), pendingDirection = null,
            inventoryRevision = calendarOriginalDigest(CollectionFields.encode(
                "dav-direction-confirmed-v1", confirmed.expectedRemoteVersion,
                after.revision, generation.toString()).encodeToByteArray()),
            errorKey = "",
        )
        // Keeps are derived from next, so they reflect the direction that has just been applied.
        return controller.bindings.replace(current, next.copy(
            calendarKeeps = davCalendarKeepsAfterDirection(current, next),
        ))
    }
}
