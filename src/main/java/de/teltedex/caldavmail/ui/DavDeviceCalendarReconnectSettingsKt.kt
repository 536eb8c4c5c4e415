/*
 * Reads and reviews a device calendar binding's reconnect state and publishes the results into
 * Compose MutableState holders. readPlan reviews the binding's id and generation with the stored
 * account key and requested direction, then stores the plan. loadNewResources reads the binding
 * again, compares local and remote inventories with its mappings, and publishes the unmapped
 * remote resources and native events. readPlan throws IllegalArgumentException while accountKey is
 * still null.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarContents
import de.teltedex.caldavmail.domain.davCalendarNativeCreationUnmarked
import de.teltedex.caldavmail.domain.davCalendarManagedNativeIds
import de.teltedex.caldavmail.domain.davCalendarUnmappedRetained
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectReview
import de.teltedex.caldavmail.domain.DavDeviceCalendarRow
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.davDeviceCalendarMemberIdentity
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

// Reviews the reconnect of the current binding and stores the resulting plan.
internal suspend fun readPlan(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    accountKey: MutableState<String?>,
    direction: MutableState<DavDeviceDirection>,
    plan: MutableState<DavDeviceCalendarReconnectPlan?>,
    current: DavDeviceBinding,
): Unit = storePlan(
    plan,
    DavDeviceCalendarReconnectReview(
        bindings = bindings,
        deviceKey = device,
        originals = originals,
    ).review(
        id = current.id,
        generation = current.generation,
        accountKey = requireNotNull(accountKey.value),
        requested = readDirection(direction),
    ),
)

// Collects remote resources and native events that the binding does not map yet.
internal suspend fun loadNewResources(
    bindings: EncryptedDavDeviceBindings,
    binding: DavDeviceBinding,
    source: DavDeviceCalendarSourceReader,
    newRemote: MutableState<List<CalDavResource>>,
    newNative: MutableState<List<DavDeviceCalendarRow>>,
) {
    // The binding is reloaded by id instead of using the passed object, so mappings and generation
    // come from the stored copy; an unknown id throws IllegalArgumentException.
    val current = requireNotNull(bindings.get(binding.id))
    // This local inventory supplies the native events that are filtered into the second list.
    val inventory = defaultDavDeviceCalendarContents().inventory(current)
    // The remote inventory is read for the same id and generation as the stored binding.
    val remote = source.inventory(current.id, current.generation)
    // Members and events kept separate in this review stay off both lists.
    val retained = davCalendarUnmappedRetained(current, inventory, remote,
        source.identity(current.id, current.generation).principal, CalendarOriginalDocuments(platformSecureTextStorage()))
    // Mapped resource ids go through resourceIdentity into a HashSet, so each remote href is
    // looked up in the same normalised form.
    val mapped = current.mappings.mapTo(HashSet()) {
        resourceIdentity(current, it.resourceId)
    }
    // Only the mapping check uses the normalised identity, while the retained check compares the
    // raw href.
    setNewRemote(
        newRemote,
        remote.resources.filter {
            resourceIdentity(current, it.href) !in mapped && it.href !in retained.remote
        },
    )
    // Managed ids are compared as strings, which is why each event id goes through toString below.
    val managed = davCalendarManagedNativeIds(current)
    setNewNative(
        newNative,
        inventory.events.filter {
            // A native event counts as new only if it is unmanaged and not retained, has no
            // original_id, has deleted equal to "0", and passes davCalendarNativeCreationUnmarked.
            it.id.toString() !in managed && it.id.toString() !in retained.native &&
                it.get("original_id").isNullOrEmpty() &&
                it.get("deleted") == "0" &&
                davCalendarNativeCreationUnmarked(it)
        },
    )
}

/**
 * Combines the source collection id with the resource, so mapping resource ids and remote hrefs
 * compare in one form.
 */
private fun resourceIdentity(
    current: DavDeviceBinding,
    resource: String,
): String =
    davDeviceCalendarMemberIdentity(current.source.collectionId, resource)

/**
 * Assigning to the MutableState lets Compose readers of the plan recompose.
 */
private fun storePlan(state: MutableState<DavDeviceCalendarReconnectPlan?>, value: DavDeviceCalendarReconnectPlan) {
    state.value = value
}

/**
 * Replaces the whole remote list rather than appending to it.
 */
private fun setNewRemote(state: MutableState<List<CalDavResource>>, value: List<CalDavResource>) {
    state.value = value
}

/**
 * Replaces the whole native list, so an empty result clears earlier entries.
 */
private fun setNewNative(state: MutableState<List<DavDeviceCalendarRow>>, value: List<DavDeviceCalendarRow>) {
    state.value = value
}
