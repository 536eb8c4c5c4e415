/*
 * Keeps each user's pending DAV operations as one text entry in SecureTextStorage, built with
 * CollectionFields. An unscoped store sees every entry of the user; forCollection returns a store
 * bound to one collection/epoch pair that reads and changes only that pair's entry. Each public
 * method holds morgaHostedDavJournalMutex for a whole read-modify-write cycle, so its calls do not
 * interleave with other holders of that mutex. A single operation is stored bare, while several
 * are wrapped in a "hosted-dav-journal-v4" envelope. Decoding accepts three operation layouts;
 * encoding writes only the v2 or v3 layout.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

class EncryptedMorgaDavOperationStore(
    private val storage: SecureTextStorage,
    private val scope: Pair<String, Long>? = null,
) : MorgaDavOperationStore {

    /**
     * Returns a new store over the same storage. A scoped store may only reselect its own pair: a
     * store for ("a", 3) asking for ("a", 4) fails the second require.
     */
    override fun forCollection(collectionId: String, epoch: Long): MorgaDavOperationStore {
        require(collectionId.length in 1..100 && epoch > 0)
        val selected = collectionId to epoch
        require(scope == null || scope == selected)
        return EncryptedMorgaDavOperationStore(storage, selected)
    }

    private fun scopeKey(op: MorgaDavPendingOperation) = op.collectionId to op.epoch

    /**
     * A missing key reads as an empty list. Because write never wraps a single operation, a v4
     * envelope must hold 2 to 10,000 operations.
     */
    private suspend fun entries(userId: String): List<MorgaDavPendingOperation> {
        val raw = storage.read(key(userId)) ?: return emptyList()
        require(raw.length <= 8_000_000)
        val fields = CollectionFields.decode(raw)
        // A bare operation begins with its own format tag, so only the journal tag marks the
        // multi-entry form.
        val values = if (fields.firstOrNull() == "hosted-dav-journal-v4") {
            require(fields.size == 2)
            CollectionFields.decode(fields[1]).also { require(it.size in 2..10_000) }.map(::decode)
        } else listOf(decode(raw))
        // Each collection/epoch pair addresses at most one entry, so duplicates would make load
        // and save ambiguous.
        require(values.map(::scopeKey).distinct().size == values.size) {
            "Der DAV-Journalbestand ist mehrdeutig."
        }
        return values
    }

    private suspend fun write(userId: String, values: List<MorgaDavPendingOperation>) {
        // The key is deleted rather than left as an empty envelope, which entries would reject.
        if (values.isEmpty()) {
            storage.delete(key(userId))
            return
        }
        require(values.size <= 10_000)
        // Sorting by collection and then by epoch makes the stored text independent of insertion
        // order.
        val encoded = values.sortedWith(compareBy(MorgaDavPendingOperation::collectionId)
            .thenBy(MorgaDavPendingOperation::epoch)).map { encode(it) }
        val raw = if (encoded.size == 1) encoded.single() else
            CollectionFields.encode("hosted-dav-journal-v4", CollectionFields.encode(*encoded.toTypedArray()))
        require(raw.length <= 8_000_000) { "Das DAV-Journal überschreitet die unterstützte Größe." }
        storage.write(key(userId), raw)
    }

    override suspend fun pending(userId: String): List<MorgaDavPendingOperation> =
        morgaHostedDavJournalMutex.withLock {
            entries(userId).filter { scope == null || scopeKey(it) == scope }
        }

    override suspend fun load(userId: String): MorgaDavPendingOperation? =
        morgaHostedDavJournalMutex.withLock {
            val values = entries(userId).filter { scope == null || scopeKey(it) == scope }
            // An unscoped load with two stored pairs fails; the caller must first choose one
            // through forCollection.
            check(values.size <= 1) { "Bitte den konkreten DAV-Bestand für den Wiederanlauf auswählen." }
            values.singleOrNull()
        }

    override suspend fun save(userId: String, value: MorgaDavPendingOperation) =
        morgaHostedDavJournalMutex.withLock {
            value.validate()
            // Save replaces any entry with the same pair and appends the new value. A scoped store
            // refuses values for another pair.
            require(scope == null || scope == scopeKey(value))
            val existing = entries(userId)
            write(userId, existing.filterNot { scopeKey(it) == scopeKey(value) } + value)
        }

    override suspend fun clear(userId: String) = morgaHostedDavJournalMutex.withLock {
        val values = entries(userId)
        // Only this store's pair is removed; if nothing remains, write deletes the key.
        if (scope != null) write(userId, values.filterNot { scopeKey(it) == scope })
        else {
            // An unscoped clear refuses to drop more than one pair at once.
            check(values.size <= 1) { "Mehrere DAV-Bestände dürfen nicht gemeinsam verworfen werden." }
            write(userId, emptyList())
        }
    }

    private fun key(userId: String): String {
        // The user id is limited to 1 to 100 ASCII letters, digits or hyphens before it becomes
        // part of the storage key.
        require(userId.matches(Regex("[A-Za-z0-9-]{1,100}")))
        return "$STABLE_KEY_PREFIX$userId"
    }

    private fun encode(operation: MorgaDavPendingOperation): String {
        operation.validate()
        val records = operation.records.map {
            CollectionFields.encode(it.type, it.id, it.revision.toString(),
                it.version.toString(), it.formatVersion.toString())
        }
        // A receipt becomes four fields with its applied records nested. Without a receipt, the
        // field is an empty string, which decode turns back into null.
        val receipt = operation.receipt?.let { mirror ->
            val syncResult = mirror.sync
            val applied = syncResult.applied
            requireNotNull(applied)
            val syncReceipt = applied.map {
                CollectionFields.encode(it.type, it.id, it.revision.toString())
            }
            CollectionFields.encode(
                mirror.davRevision.toString(),
                syncResult.currentRevision.toString(),
                mirror.replayed.toString(),
                CollectionFields.encode(*syncReceipt.toTypedArray()),
            )
        }.orEmpty()
        val core = listOf(operation.id, operation.collectionId, operation.epoch.toString(),
            operation.action, operation.uri, operation.expectedDavRevision.toString(),
            operation.expectedSyncRevision.toString(),
            CollectionFields.encode(*records.toTypedArray()), operation.fingerprint.orEmpty(),
            receipt, operation.resolution?.wireValue.orEmpty())
        // Without a team, the result is the tag plus 11 core fields, 12 in all. With a team it has
        // 14 fields in the v3 layout.
        val team = operation.team ?: return CollectionFields.encode(FORMAT_V2, *core.toTypedArray())
        return CollectionFields.encode(
            FORMAT_V3,
            *core.toTypedArray(),
            team.encode(),
            operation.teamReceipt?.encode().orEmpty(),
        )
    }

    private fun decode(raw: String): MorgaDavPendingOperation {
        require(raw.length <= 8_000_000)
        val f = CollectionFields.decode(raw)
        // The v1 layout has 11 fields and no resolution field, so getOrNull(11) gives null for it.
        require((f.size == 11 && f[0] == FORMAT_V1) || (f.size == 12 && f[0] == FORMAT_V2) ||
            (f.size == 14 && f[0] == FORMAT_V3))
        // Each record must have exactly five nested fields; toLong and toInt throw on text that is
        // not a number.
        val records = CollectionFields.decode(f[8]).map {
            val x = CollectionFields.decode(it); require(x.size == 5)
            MorgaDavSentRecord(x[0], x[1], x[2].toLong(), x[3].toLong(), x[4].toInt())
        }
        val receipt = f[10].takeIf(String::isNotEmpty)?.let { encoded ->
            val x = CollectionFields.decode(encoded); require(x.size == 4)
            val applied = CollectionFields.decode(x[3]).map {
                val y = CollectionFields.decode(it)
                require(y.size == 3)
                MorgaSyncAppliedRecord(y[0], y[1], y[2].toLong())
            }
            MorgaDavOperationReceipt(x[0].toLong(),
                morgaSyncApplyResult(applied, x[1].toLong()),
                x[2].toBooleanStrict())
        }
        // single throws unless exactly one resolution has this wire value.
        val resolution = f.getOrNull(11)?.takeIf(String::isNotEmpty)?.let { value ->
            MorgaDavConflictResolution.entries.single { it.wireValue == value }
        }
        val team = f.getOrNull(12)?.let(MorgaDavPendingTeam::decode)
        val teamReceipt = f.getOrNull(13)?.takeIf(String::isNotEmpty)?.let(MorgaDavTeamReceipt::decode)
        // The rebuilt operation is validated again, so stored text that decodes but breaks the
        // operation's rules is rejected.
        return MorgaDavPendingOperation(f[1], f[2], f[3].toLong(), f[4], f[5],
            f[6].toLong(), f[7].toLong(), records, f[9].takeIf(String::isNotEmpty), receipt,
            resolution, team, teamReceipt).also(MorgaDavPendingOperation::validate)
    }

    private companion object {
        const val STABLE_KEY_PREFIX = "morga-hosted-dav-operation-"
        const val FORMAT_V1 = "hosted-dav-operation-v1"
        const val FORMAT_V2 = "hosted-dav-operation-v2"
        const val FORMAT_V3 = "hosted-dav-operation-v3"
    }
}
