/*
 * Checks the server's sync confirmation against the records that were sent, builds the default
 * cloud controller and session store on the platform's secure text storage, and works out the API
 * address. It also declares process-wide mutexes and change counters that session, vault and
 * inventory work can share.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

// Only ids that were applied exactly once get a revision entry.
fun morgaSyncApplyResult(applied: List<MorgaSyncAppliedRecord>, currentRevision: Long): MorgaSyncApplyResult =
    MorgaSyncApplyResult(
        revisions = applied.groupBy { it.id }.filter { it.value.size == 1 }.mapValues { it.value.single().revision },
        currentRevision = currentRevision,
        applied = applied,
    )

/**
 * Returns the confirmed revision for each (type, id) pair and throws IllegalArgumentException
 * unless the confirmation covers exactly the sent records, each one once. Every new revision must
 * be above the local one and no higher than currentRevision: with a local revision 4 and
 * currentRevision 9, only 5 through 9 pass.
 */
fun MorgaSyncApplyResult.validatedRevisions(records: List<CollectionRecord>): Map<Pair<String, String>, Long> {
    val local = records.associateBy { it.type to it.id }
    require(local.size == records.size && currentRevision >= 0) { "Ungültige Sync-Bestätigung." }
    // Without explicit applied records, fall back to the per-id revisions.
    val values = applied ?: run {
        // This fallback only works when ids alone are unique, because revisions is keyed by id
        // without the type.
        require(records.map { it.id }.distinct().size == records.size && revisions.keys == records.map { it.id }.toSet()) {
            "Unvollständige oder mehrdeutige Sync-Bestätigung."
        }
        records.map { record -> MorgaSyncAppliedRecord(record.type, record.id, revisions.getValue(record.id)) }
    }
    val byIdentity = values.associate { (it.type to it.id) to it.revision }
    // If the map is smaller than the list, the same identity was confirmed twice.
    require(byIdentity.size == values.size && byIdentity.keys == local.keys) {
        "Unvollständige oder mehrdeutige Sync-Bestätigung."
    }
    for ((identity, revision) in byIdentity) {
        require(revision > local.getValue(identity).revision && revision <= currentRevision) {
            "Ungültige Revision in der Sync-Bestätigung."
        }
    }
    return byIdentity
}

fun defaultMorgaCloudController(): MorgaCloudController = MorgaCloudController(
    service = defaultMorgaCloudService(),
    sessionStore = defaultMorgaCloudSessionStore(),
    accountStore = defaultAccountStore(),
    preferencesStore = defaultPreferencesStore(),
    vaultStateStore = EncryptedMorgaVaultStateStore(platformSecureTextStorage()),
)

fun defaultMorgaCloudSessionStore(): MorgaCloudSessionStore =
    EncryptedMorgaCloudSessionStore(platformSecureTextStorage())

/**
 * The address is computed on every read, so a changed setting or preview flag shows up on the next
 * access.
 */
val MORGA_CLOUD_API_URL: String
    get() {
        // The setting for a cloud on this machine comes first; the preview URL is only read when
        // preview is enabled.
        morgaCloudApiUrlSetting()?.let { return calendarOriginalPreviewApiUrl(preview = true, request = it) }
        val preview = platformCalendarOriginalPreviewEnabled()
        return calendarOriginalPreviewApiUrl(
            preview = preview,
            request = if (preview) platformCalendarOriginalPreviewApiRequest() else null,
        )
    }

const val MORGA_CLOUD_PRODUCTION_API_URL = "https://cloud.example/api/v1"

internal val cloudSessionMutex = Mutex()

internal val cloudVaultSyncMutex = Mutex()

private val cloudHostedDavSyncMutex = Mutex()

val cloudOwnedInventoryMutex = Mutex()

/**
 * With one buffer slot, a request can be posted without suspending while collectors are busy; a
 * further tryEmit fails until that slot is taken.
 */
val vaultSyncRequests = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

val vaultPreferenceRevision = MutableStateFlow(0L)

val morgaCloudSessionChanges = MutableStateFlow(0L)

val morgaCloudIdentityChanges = MutableStateFlow(0L)

fun accountAccessIncludesPlus(access: String): Boolean = access == "plus" || access == "abo"
