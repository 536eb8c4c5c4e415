/*
 * Confirms the user's keep choice for an unmapped calendar and clears the retention proposal and
 * comparison states. It then reloads the new remote and native resources into the given list
 * states.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.DavCalendarUnmappedRetentionProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarRow
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun reconnectUnmapped(
    choice: DavDeviceCalendarKeepChoice,
    unmapped: MutableState<DavCalendarUnmappedRetentionProposal?>,
    comparison: MutableState<DavDeviceCalendarKeepChoice?>,
    bindings: EncryptedDavDeviceBindings,
    binding: DavDeviceBinding,
    source: DavDeviceCalendarSourceReader,
    newRemote: MutableState<List<CalDavResource>>,
    newNative: MutableState<List<DavDeviceCalendarRow>>,
) {
    choice.confirm()
    unmapped.value = null
    comparison.value = null
    // This runs only after confirm returns. If confirm throws, neither state is cleared and
    // nothing is reloaded.
    loadNewResources(bindings, binding, source, newRemote, newNative)
}
