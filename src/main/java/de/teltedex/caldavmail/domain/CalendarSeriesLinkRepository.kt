/*
 * Keeps encrypted links from an invitation (mail account, UID, organizer) to a calendar resource,
 * in one collection per scope. remember and synchronize share one mutex, so a local edit and a
 * sync never run at the same time. matching reads a snapshot without the lock and returns a link
 * only when exactly one distinct target matches.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CalendarSeriesLinkRepository(
    storage: SecureTextStorage,
    val scope: String
) {
    /**
     * The collection name holds a hash of the scope, so each scope gets its own store.
     */
    private val store = EncryptedCollectionStore(
        storage,
        "calendar-series-links-${secureStorageKeyHash(scope)}"
    )
    private val synchronizer = CollectionSynchronizer(store, setOf("calendar.series-link"))
    private val mutex = Mutex()

    suspend fun remember(link: CalendarSeriesLink) {
        mutex.withLock {
            store.editBatch { records ->
                val active = records.filter { !it.deleted && it.conflict == null }
                val existing = active.filter {
                    CalendarSeriesLink.decode(it.payload).matches(
                        link.mailAccount,
                        link.invitationUid,
                        link.invitationOrganizer
                    )
                }
                val encoded = link.encode()
                // An identical link is kept as is; otherwise a new record is added.
                val addition = if (existing.any { it.payload == encoded }) {
                    emptyList()
                } else {
                    listOf(
                        CollectionRecord(
                            type = "calendar.series-link",
                            id = newCalendarRecordId(),
                            payload = encoded,
                            dirty = true
                        )
                    )
                }
                // Other links for the same invitation are marked as deleted.
                existing.filter { it.payload != encoded }.map { it.copy(deleted = true) } + addition
            }
        }
    }

    suspend fun matching(
        account: String,
        uid: String,
        organizer: String
    ): CalendarSeriesLink? {
        val snapshot = store.snapshot()
        val matches = snapshot.records.asSequence()
            .filter { !it.deleted && it.conflict == null }
            .map { CalendarSeriesLink.decode(it.payload) }
            .filter { it.matches(account, uid, organizer) }
            .distinctBy {
                listOf(
                    it.calendarUrl.trimEnd('/'),
                    it.calendarLogin,
                    it.resourceUrl,
                    it.targetUid,
                    it.targetOrganizer.lowercase(Locale.ROOT)
                )
            }
            .take(2)
            .toList()
        // Only an unambiguous match is returned.
        return matches.singleOrNull()
    }

    suspend fun synchronize(transport: CollectionTransport): CollectionSyncResult {
        return mutex.withLock { synchronizer.synchronize(transport) }
    }
}
