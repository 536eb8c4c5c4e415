/*
 * Reads contact sources with the permission flag set, then opens the chooser in assigning mode.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources

internal suspend fun readSourcesAndAssign(
    book: DeviceAddressBook,
    state: MutableState<DeviceContactSources?>,
    assigning: MutableState<Boolean>,
    choosing: MutableState<Boolean>
) {
    readSources(book, state, true)
    // The flags change only after readSources returns, so a throw leaves them untouched.
    assigning.value = true
    choosing.value = true
}
