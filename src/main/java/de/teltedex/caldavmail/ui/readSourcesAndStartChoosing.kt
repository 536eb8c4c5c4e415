/*
 * Reads contact sources with the permission flag set, then opens the chooser for linking rather
 * than assigning. The flags are set only after readSources returns.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources

internal suspend fun readSourcesAndStartChoosing(
    book: DeviceAddressBook,
    state: MutableState<DeviceContactSources?>,
    bidirectional: MutableState<Boolean>,
    assigning: MutableState<Boolean>,
    choosing: MutableState<Boolean>
) {
    readSources(book, state, true)
    // Bidirectional defaults to true each time choosing starts.
    bidirectional.value = true
    assigning.value = false
    choosing.value = true
}
