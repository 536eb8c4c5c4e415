/*
 * Decides which device calendars and phone contact sources to hide because they mirror a directly
 * configured DAV collection. Each kind's choices are stored in the UI preferences store as a flat
 * encoded list of alternating mirror key and target identity. setDavMirrorHidden rewrites that
 * list under a lock and then bumps davMirrorRevision. The mirror builders match device entries to
 * candidate targets, and the visible* filters drop entries whose stored target is still among the
 * current candidates.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Guards the read, modify and save in setDavMirrorHidden so that two concurrent choices cannot
 * overwrite each other's update.
 */
private val davMirrorMutex = Mutex()

/** Changes after visibility choices so already-composed screens refilter them. */
val davMirrorRevision = MutableStateFlow(0)

/**
 * The chunked(2) step pairs the alternating fields and drops a trailing unpaired field. A repeated
 * key keeps its last value, and a missing preference gives an empty map.
 */
suspend fun hiddenDavMirrors(kind: DavMirrorKind): Map<String, String> =
    defaultPreferencesStore()
        .loadUiValue(kind.preferenceKey)
        ?.let(CollectionFields::decode)
        .orEmpty()
        .chunked(2)
        .mapNotNull { if (it.size == 2) it[0] to it[1] else null }
        .toMap()

/** Stores the target chosen for a mirror key, or clears the choice when [target] is null. */
suspend fun setDavMirrorHidden(kind: DavMirrorKind, key: String, target: DavMirrorTarget?) = davMirrorMutex.withLock {
    // This read happens inside the lock, so the map that gets saved includes every earlier
    // completed choice.
    val current = hiddenDavMirrors(kind)
    val updated = if (target == null) current - key else current + (key to target.identity)
    defaultPreferencesStore().saveUiValue(
        kind.preferenceKey,
        CollectionFields.encode(*updated.flatMap { listOf(it.key, it.value) }.toTypedArray()),
    )
    // The revision is bumped only after the save, so collectors that refilter read the new choice.
    davMirrorRevision.update { it + 1 }
}

val DavMirrorTarget.identity: String
    get() = CollectionFields.encode(url.trim().trimEnd('/'), account.trim().lowercase())

/**
 * Returns null when no choice is stored, or when the stored identity matches none of this mirror's
 * current targets.
 */
fun DavMirror.hiddenTarget(hidden: Map<String, String>) = targets.firstOrNull { it.identity == hidden[key] }

fun calendarMirrorTargets(direct: List<Pair<String, CalendarCollection>>): List<DavMirrorTarget> =
    direct.map { (account, calendar) -> DavMirrorTarget(calendar.url, calendar.displayName, account) }.distinct()

/**
 * A CalDAV collection can exist both as a discovered device calendar and as its matching row in
 * another configuration.
 */
fun calendarMirror(
    calendar: CalendarCollection,
    targets: List<DavMirrorTarget>,
    confirmed: String? = null,
): DavMirror = DavMirror(
    calendar.url,
    calendar.displayName,
    targets.filter { it.identity == confirmed ||
        isDuplicateDeviceCopyOf(calendar, listOf(it.account to CalendarCollection(it.url, it.name))) },
)

/** Device calendar URLs whose chosen target is one of the [direct] collections. */
suspend fun hiddenDeviceCalendarIds(direct: List<Pair<String, CalendarCollection>>): Set<String> {
    val identities = calendarMirrorTargets(direct).mapTo(HashSet(), DavMirrorTarget::identity)
    // Only choices that point at a currently configured direct collection hide anything. A choice
    // whose collection was removed no longer hides its calendar.
    return hiddenDavMirrors(DavMirrorKind.CALENDAR).filterValues(identities::contains).keys
}

/** Drops device calendars that are hidden in favour of a direct collection. */
suspend fun visibleDeviceCalendars(
    calendars: List<CalendarCollection>,
    direct: List<Pair<String, CalendarCollection>>,
): List<CalendarCollection> {
    val hidden = hiddenDeviceCalendarIds(direct)
    return calendars.filterNot { it.url in hidden }
}

/** Mirrors of external phone contact sources among the vault CardDAV configurations. */
suspend fun DeviceAddressBook.contactMirrors(
    sources: Collection<DeviceContactSource>,
    repositories: List<AddressBookRepository>,
    hidden: Map<String, String>,
    offerManualReview: Boolean = false,
): List<DavMirror> {
    // Without a device link key no source key can be built, so nothing is offered.
    val device = linkDeviceKey() ?: return emptyList()
    val targets = repositories.flatMap { it.vaultCardDavAccounts() }
        .map { DavMirrorTarget(it.source.url, it.name, it.source.username) }.distinct()
    return sources.filter { it.hasExternalAccount }.mapNotNull { source ->
        val key = source.linkKey(device)
        // Collects the CardDAV collections that each repository records as the origin for this
        // source's key.
        val origins = repositories.mapNotNull { it.contactCardDavOrigin(device, key)?.collection }.toSet()
        contactMirror(source, key, targets, origins, hidden[key], offerManualReview)
    }
}

/** The source key must decode to a three-part phone account, otherwise there is no mirror. */
fun contactMirror(
    source: DeviceContactSource,
    key: String,
    targets: List<DavMirrorTarget>,
    origins: Set<String>,
    confirmed: String?,
    offerManualReview: Boolean,
): DavMirror? {
    // An undecodable key is treated like a key with the wrong number of parts.
    val account = runCatching { CollectionFields.decode(source.key) }.getOrNull()
    if (account == null || account.size != 3) return null
    val accountType = account[0].lowercase()
    val accountName = account[1]
    // Treats account types of recognised DAV sync apps as known DAV accounts.
    val knownDav = accountType == "com.vcard.android" || accountType.startsWith("com.vcard.android.") ||
        listOf("carddav", "contactsync", "davdroid", "davx").any { accountType.contains(it) }
    if (!source.canLink && !knownDav) return null

    // A target matches when it is the confirmed choice, when its collection is among the origins,
    // or when its name equals the source label ignoring case and spaces. For known DAV accounts, a
    // target also matches when the account name equals its account.
    val matches = targets.filter { it.identity == confirmed ||
        cardDavCollectionIdentity(it.url) in origins ||
        source.label.trim().equals(it.name.trim(), ignoreCase = true) ||
        (knownDav && accountName.isNotBlank() && accountName.equals(it.account, ignoreCase = true)) }
    return when {
        matches.isNotEmpty() -> DavMirror(key, source.label, matches)
        // An unknown, unconfirmed account with no match is offered only for manual review, with
        // every target and the review flag set. A known or confirmed account with no match is
        // offered all targets.
        !knownDav && confirmed == null ->
            if (offerManualReview && targets.isNotEmpty()) DavMirror(key, source.label, targets, true) else null
        else -> DavMirror(key, source.label, targets)
    }
}

/** Drops contact sources that are hidden in favour of a vault CardDAV collection. */
suspend fun DeviceAddressBook.visibleContacts(
    rows: List<DeviceAddressContact>,
    repositories: List<AddressBookRepository>,
): List<DeviceAddressContact> {
    val hidden = hiddenDavMirrors(DavMirrorKind.CONTACTS)
    // With no stored choices nothing can be hidden, so the device lookup and mirror building are
    // skipped.
    if (hidden.isEmpty()) return rows
    val device = linkDeviceKey() ?: return rows
    // Only sources that have a stored choice need mirrors built.
    val sources = rows.flatMap { it.sources }.distinctBy { it.key }.filter { hidden.containsKey(it.linkKey(device)) }
    val hiddenKeys = contactMirrors(sources, repositories, hidden)
        .filter { it.hiddenTarget(hidden) != null }.mapTo(HashSet(), DavMirror::key)
    fun keep(it: DeviceContactSource) = it.linkKey(device) !in hiddenKeys
    return rows.mapNotNull { row ->
        val visible = row.sources.filterTo(LinkedHashSet(), ::keep)
        // A row whose sources are all hidden is dropped, but a row without sources is kept. An
        // unchanged row is returned as is. Otherwise the row keeps only the versions whose sources
        // are all visible, and its emails and phones are rebuilt from those versions.
        if (visible.isEmpty() && row.sources.isNotEmpty()) null else if (visible == row.sources) row else {
            val versions = row.versions.filter { it.sources.all(::keep) }
            row.copy(
                sources = visible,
                versions = versions,
                emails = versions.flatMap { it.emails }.distinct(),
                phones = versions.flatMap { it.phones }.distinct(),
            )
        }
    }
}
