/*
 * Reads a book's contact sources into state by delegating to readSources, with needsPermission
 * moved first.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources

internal suspend fun readContactSources(
    needsPermission: Boolean,
    book: DeviceAddressBook,
    state: MutableState<DeviceContactSources?>
) = readSources(book, state, needsPermission)
