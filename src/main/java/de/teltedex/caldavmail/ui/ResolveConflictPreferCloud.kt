/*
 * Hands a conflicting collection record to the held repository's resolve, passing true as its
 * flag.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord

suspend fun resolveConflictPreferCloud(
    conflict: CollectionRecord,
    userRepository: MutableState<AddressBookRepository?>
) {
    // With no repository held, nothing runs.
    userRepository.value?.resolve(conflict, true)
}
