/*
 * Builds the list of publishable calendar sources and refreshes each enabled one on a throttled
 * schedule. calendarPublicationSources gathers account collections, device calendars if allowed,
 * and importable local file calendars, each wrapped with a loader lambda and filtered by an
 * optional selection. synchronizeCalendarPublications needs a saved session and an unlocked vault,
 * then runs each source through a cadence keyed by user and source id. It reports false if any
 * source's refresh threw.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

suspend fun calendarPublicationSources(
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    store: CalendarEventStore,
    gateway: DeviceCalendarGateway,
    includeDevice: Boolean,
    selected: Set<String>? = null,
): List<TeamCalendarPublicationSource> {
    val direct = accounts.flatMap { account ->
        account.calendarCollections.ifEmpty {
            if (account.calendarUrl.isBlank()) emptyList()
            else listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
        }.map { account to it }
    }
    // The list is later deduplicated by id keeping the first occurrence, so account sources win
    // over device or local ones sharing an id.
    return buildList {
        direct.forEach { (account, calendar) ->
            val id = calendarSelectionId(accountKey(account), calendar.url)
            // A null selection includes every source; the fourth argument marks the source
            // read-only when its collection is not writable.
            if (selected == null || id in selected) add(TeamCalendarPublicationSource(
                id,
                calendar.displayName,
                false,
                !calendar.isWritable,
            ) { from, to -> reader.loadForPublication(account, calendar, from, to) })
        }
        // Device calendars are only queried when no selection is given or the selection names one.
        if (includeDevice &&
            (selected == null || selected.any { it.startsWith("@device.local") }) &&
            gateway.hasPermission()
        ) {
            visibleDeviceCalendars(
                gateway.calendars(),
                direct.map { (account, calendar) -> accountKey(account) to calendar },
            ).forEach { calendar ->
                val id = calendarSelectionId("@device.local", calendar.url)
                if (selected == null || id in selected) add(TeamCalendarPublicationSource(
                    id,
                    calendar.displayName,
                    true,
                    !calendar.isWritable,
                ) { from, to -> gateway.loadForPublication(calendar, from, to) })
            }
        }
        val localSources = calendarFileSources(store.snapshot()).filter { it.canImport }.associate { it.id to it.name }
        // Selected local calendars missing from the snapshot use their id as name.
        val localIds = selected.orEmpty().filter { it !in localSources && it.startsWith("@morga.local\u001f") }
        val allLocal = localIds.associateWith { it } + localSources
        allLocal.forEach { (id, name) ->
            if (selected == null || id in selected) add(
                TeamCalendarPublicationSource(id, name, false) { from, to ->
                    store.load(setOf(id), from, to)
                },
            )
        }
    }.distinctBy { it.id }
}

suspend fun synchronizeCalendarPublications(
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    preferences: MailPreferences,
    store: CalendarEventStore = defaultCalendarEventStore(),
    blocked: Set<String> = emptySet(),
): Boolean {
    val controller = defaultMorgaCloudController()
    // Having no saved session counts as success, since there is nothing to publish.
    val session = controller.loadSavedSession() ?: return true
    val fileSources = calendarFileSources(store.snapshot())
        .filter { it.canImport }
        .map { it.id }
    // Importable local file calendars are enabled implicitly unless blocked; for example, stored
    // {a}, files {f}, blocked {f} gives {a}.
    val enabled = calendarPublicationPreferences.enabled(session.userId) + fileSources - blocked
    if (enabled.isEmpty() || !controller.isVaultUnlocked(session)) return true
    val gateway = defaultDeviceCalendarGateway()
    val sources = calendarPublicationSources(
        accounts,
        reader,
        store,
        gateway,
        preferences.includeDeviceCalendars,
        selected = enabled,
    )
    // Only account collections get their own interval; device and local sources fall back to the
    // global interval below.
    val sourceIntervals = accounts.flatMap { account ->
        account.calendarCollections.ifEmpty {
            if (account.calendarUrl.isBlank()) emptyList()
            else listOf(CalendarCollection(account.calendarUrl, account.emailAddress))
        }.map { calendarSelectionId(accountKey(account), it.url) to account.effectiveCalendarSyncMinutes(preferences) }
    }.toMap()
    var complete = true
    sources.forEach { source ->
        try {
            davSyncCadence.run(
                "publication:${session.userId}:${source.id}",
                sourceIntervals[source.id] ?: preferences.calendarSyncIntervalMinutes,
            ) {
                controller.refreshCalendarPublication(session.userId, source)
                true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failing source does not stop the remaining ones.
            complete = false
        }
    }
    return complete
}
