/*
 * Moves contacts into a target address book while holding the repository's linked-source mutex:
 * back up the snapshot, recheck the target, import, confirm every card, then remove the source.
 * Returns null if the backup write fails, otherwise removeSource's count.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

internal suspend fun migrateContactSource(
    targetRepository: AddressBookRepository,
    target: AddressBook,
    snapshot: List<VCardDocument>,
    writeBackup: suspend (ByteArray) -> Boolean,
    verifySource: suspend () -> Unit,
    synchronizeTarget: suspend () -> Unit,
    removeSource: suspend () -> Int,
    importSnapshot: List<VCardDocument> = snapshot,
): Int? {
    targetRepository.linkedSourceSyncMutex.withLock {
        require(target.writable)
        val validSnapshot = importSnapshot.map(VCardDocument::validate)
        // The backup encodes the full snapshot, not importSnapshot, so it covers everything the
        // source held.
        val backup = encodeVCardCards(snapshot.map(VCardDocument::validate)).encodeToByteArray()
        if (!writeBackup(backup)) return null
        verifySource()
        // The target is reloaded after backup and verification; a changed writability, source or
        // sync flag aborts before import.
        val currentTarget =
            targetRepository.books().firstOrNull { it.id == target.id }
                ?: error("contacts.migration_target_changed")
        check(
            currentTarget.writable && currentTarget.source == target.source &&
                currentTarget.synchronized == target.synchronized,
        ) { "contacts.migration_target_changed" }
        // Only linked or synchronized targets sync, before and after import, so confirmation sees
        // server state.
        if (currentTarget.source != null || currentTarget.synchronized) synchronizeTarget()
        targetRepository.importCards(target.id, validSnapshot)
        if (currentTarget.source != null || currentTarget.synchronized) synchronizeTarget()
        val confirmed =
            targetRepository.confirmedTransferCards(target.id).groupBy { it.uid }
        // Every imported card must be present exactly once on the target with all transferred fields.
        check(
            validSnapshot.all { transfer ->
                val confirmedCard = confirmed[transfer.uid]?.singleOrNull()
                confirmedCard != null && containsTransferFields(confirmedCard, transfer)
            },
        ) { "contacts.migration_incomplete" }
        // The source is checked again right before deletion.
        verifySource()
        return removeSource()
    }
}
