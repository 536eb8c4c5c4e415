/*
 * Decides when calendar and address-book data should be synced in the background, and runs one
 * calendar collection refresh through a shared cadence. Each account's interval falls back to the
 * preferences, the intervals are combined into polling delays, and schedule keys are scoped to the
 * saved cloud user.
 */
package de.teltedex.caldavmail.domain

/**
 * One lazily created cadence backs every CalDAV refresh, so all schedule keys share its state.
 */
internal val davSyncCadence: DavSyncCadence by lazy { DavSyncCadence(defaultPreferencesStore()) }

/**
 * An account's own interval wins; null falls back to the preference value before normalizing.
 */
internal fun AccountDraft.effectiveCalendarSyncMinutes(preferences: MailPreferences): Int =
    normalizeSyncIntervalMinutes(calendarSyncIntervalMinutes ?: preferences.calendarSyncIntervalMinutes)

/**
 * The global preference is always a candidate, so a delay can exist with no calendar accounts;
 * candidates mapping to null are dropped, and null results only when all do.
 */
internal fun calendarPollingDelay(accounts: List<AccountDraft>, preferences: MailPreferences): Long? =
    (listOf(preferences.calendarSyncIntervalMinutes) + accounts
        .filter { it.calendarUrl.isNotBlank() || it.calendarCollections.isNotEmpty() }
        .map { it.effectiveCalendarSyncMinutes(preferences) })
        .mapNotNull(::scheduledSyncDelayMillis)
        .minOrNull()

/**
 * A non-positive preference counts as 15, and non-positive entries are filtered out; with
 * preference 0 and no accounts or sources the result is 15.
 */
internal fun backgroundDavPollMinutes(
    accounts: List<AccountDraft>,
    preferences: MailPreferences,
    sources: List<AddressBookSource>,
): Int = (
    listOf(preferences.calendarSyncIntervalMinutes.takeIf { it > 0 } ?: 15) +
        accounts
            .filter { it.calendarUrl.isNotBlank() || it.calendarCollections.isNotEmpty() }
            .map { it.effectiveCalendarSyncMinutes(preferences) } +
        sources.map { normalizeSyncIntervalMinutes(it.syncIntervalMinutes) }
    )
    .filter { it > 0 }
    .minOrNull()
    ?: 15

/**
 * Without a saved session all keys share "signed-out", so schedules stay separate per user.
 */
internal suspend fun davSyncScope(): String = defaultMorgaCloudController().loadSavedSession()?.userId ?: "signed-out"

/**
 * A book with no source contributes an empty URL segment.
 */
internal suspend fun cardDavScheduleKey(scope: String, book: AddressBook): String =
    "carddav:${davSyncScope()}:$scope:${book.id}:${book.source?.url.orEmpty()}"

internal suspend fun refreshScheduledCalDavSource(
    store: CalendarEventStore,
    reader: AccountCalendarEventReader,
    account: AccountDraft,
    calendar: CalendarCollection,
    from: Long,
    to: Long,
    preferences: MailPreferences,
    force: Boolean = false,
    permitted: suspend () -> Boolean = { true },
    allowRangeExtension: Boolean = true,
): Boolean {
    val collectionUrl = calendarSelectionId(accountKey(account), calendar.url)
    val scheduleKey = "caldav:${davSyncScope()}:$collectionUrl"
    return davSyncCadence.run(
        source = scheduleKey,
        minutes = account.effectiveCalendarSyncMinutes(preferences),
        from = from,
        to = to,
        force = force,
        allowRangeExtension = allowRangeExtension,
    ) {
        // Stays false when the load happens but permission is withdrawn, so the cadence sees that
        // nothing fresh was written.
        var wroteFreshEvents = false
        store.refreshCalDavSource(
            sourceId = collectionUrl,
            sourceName = calendar.displayName,
            from = from,
            to = to,
            load = {
                val events = reader.load(account, calendar, from, to)
                // Loaded events are only handed to the store while the refresh is still permitted.
                if (permitted()) {
                    wroteFreshEvents = true
                    events
                } else {
                    null
                }
            },
        )
        wroteFreshEvents
    }.covered
}
