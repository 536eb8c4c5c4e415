/*
 * Asks the address book for contact permission and bumps a revision counter only if the request
 * returns normally. The requesting flag is cleared whether or not the request throws.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook

internal suspend fun requestContactPermission(
    book: DeviceAddressBook,
    permissionRevision: MutableIntState,
    requesting: MutableState<Boolean>,
) {
    try {
        book.requestPermission()
        permissionRevision.intValue++
    } finally {
        requesting.value = false
    }
}
