/*
 * Builds a read-only calendar of contact birthdays and anniversaries, plus the settings UI that
 * controls it. calendarDates pulls BDAY and ANNIVERSARY fields out of a contact, and
 * contactDateCalendarEvents expands them into one all-day event per year that overlaps a requested
 * window. The settings composable reads address books from the default repository and, when a
 * session exists, from the user's repository. Book choices are written to the
 * ContactDateCalendarState that an ancestor must provide through LocalContactDateCalendar.
 * ContactDateCalendarPreferences wraps these settings and stores the eye and star toggles as this
 * calendar's id in the visible and favorite calendar lists of MailPreferences.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.VCardContactFieldKind
import de.teltedex.caldavmail.domain.VaultPreference
import de.teltedex.caldavmail.domain.asContactDate
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.importedVCardUid

import java.util.concurrent.CancellationException

/**
 * The same id is the calendarId of every generated event and the entry toggled in the preference
 * calendar lists, so all of these must use this exact value.
 */
internal const val ContactDateCalendarId = "morga://contact-dates"
internal const val ContactDateCalendarBooksKey = "calendar-contact-date-books"

/**
 * Has no usable default: reading it outside a provider throws, so any composable that calls
 * ContactDateCalendarSettings needs a provided ContactDateCalendarState above it.
 */
internal val LocalContactDateCalendar = staticCompositionLocalOf<ContactDateCalendarState> {
    error("Missing contact date calendar")
}

@Composable
internal fun ContactDateCalendarSettings(
    visible: Boolean,
    favorite: Boolean,
    onVisibilityChanged: (Boolean) -> Unit,
    onFavoriteChanged: (Boolean) -> Unit,
) {
    val state = LocalContactDateCalendar.current
    var books by remember { mutableStateOf<List<AddressBook>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Runs once per entry into composition. Cancellation is rethrown so that leaving the screen
    // stops the coroutine normally; any other failure shows the error text instead of the list.
    LaunchedEffect(Unit) {
        try {
            val session = defaultMorgaCloudSessionStore().load()
            books = contactDateRepositories(session?.userId).flatMap { it.books() }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            failed = true
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("calendar.contact_dates"), style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            CalendarVisibilityButton(visible, onVisibilityChanged)
            CalendarFavoriteButton(favorite, onFavoriteChanged)
        }
        // While the calendar is hidden, the book choices are not offered at all.
        if (!visible) return@Column
        Text(tr("settings.contact_date_books"), style = MaterialTheme.typography.bodySmall)
        // null means loading is still in progress and an empty list means there are no books; a
        // load failure stays null, so the failed check must come first.
        when {
            failed -> Text(tr("settings.contact_date_failed"), color = MaterialTheme.colorScheme.error)
            books == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
            books.orEmpty().isEmpty() -> Text(tr("contacts.exchange_no_books"))
        }
        books.orEmpty().forEach { book ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Selection lives in the shared state rather than here, so other readers of
                // LocalContactDateCalendar see changes immediately.
                val selected = book.id in state.selectedBooks
                Checkbox(
                    checked = selected,
                    onCheckedChange = { checked ->
                        state.selectedBooks = if (checked) state.selectedBooks + book.id else state.selectedBooks - book.id
                    },
                )
                Text(book.name)
            }
        }
    }
}

/**
 * Fields whose value asContactDate cannot turn into a date are dropped instead of failing the
 * whole contact.
 */
internal fun calendarDates(contact: AddressBookContact): List<CalendarContactDate> =
    contact.card.contactFields
        .filter { it.kind == VCardContactFieldKind.BDAY || it.kind == VCardContactFieldKind.ANNIVERSARY }
        .mapNotNull { field ->
            field.asContactDate()?.let { date ->
                CalendarContactDate(contact.card.uid, contact.card.displayName, field.kind, date)
            }
        }

internal fun contactDateCalendarEvents(
    dates: List<CalendarContactDate>,
    window: CalendarWindow,
    i18n: MorgaI18n,
): List<CalendarEvent> {
    // An empty or inverted window yields no events.
    if (window.toEpochMillis <= window.fromEpochMillis) return emptyList()
    // The year is the text after the last dot of the formatted date, which has the same
    // day.month.year shape that is built again below. The end uses toEpochMillis - 1 because the
    // bound is exclusive: a window ending exactly at 1 Jan 2025 00:00 has lastYear 2024, not 2025.
    val firstYear = calendarInputDate(window.fromEpochMillis).substringAfterLast('.').toIntOrNull() ?: return emptyList()
    val lastYear = calendarInputDate(window.toEpochMillis - 1L).substringAfterLast('.').toIntOrNull() ?: return emptyList()
    val calendarName = i18n.text("calendar.contact_dates")
    // One all-day event per contact date and year that overlaps the window.
    return dates.flatMap { item ->
        (firstYear..lastYear).mapNotNull { year ->
            val date = item.date
            // Years for which occursIn is false produce no event for that date.
            if (!date.occursIn(year)) return@mapNotNull null
            // Day and month are zero-padded, so 3 March 2025 becomes "03.03.2025", starting at
            // 00:00. A date string the parser rejects skips that year only.
            val start = calendarInputEpochMillis("${date.day.toString().padStart(2, '0')}.${date.month.toString().padStart(2, '0')}.$year", "00:00")
                ?: return@mapNotNull null
            val end = calendarAllDayEndEpochMillis("${date.day.toString().padStart(2, '0')}.${date.month.toString().padStart(2, '0')}.$year")
                ?: return@mapNotNull null
            // Half-open overlap test: an event that ends exactly at the window start or begins
            // exactly at its end is excluded.
            if (start >= window.toEpochMillis || end <= window.fromEpochMillis) return@mapNotNull null
            val titleKey = if (item.kind == VCardContactFieldKind.BDAY) "calendar.contact_birthday" else "calendar.contact_anniversary"
            // The uid combines contact uid, field kind, the raw vCard value and the year, so each
            // yearly occurrence is distinct and stays the same between rebuilds as long as the
            // contact's date is unchanged.
            CalendarEvent(
                uid = importedVCardUid(CollectionFields.encode(item.uid, item.kind.name, date.vCardValue, year.toString())),
                calendarId = ContactDateCalendarId,
                title = i18n.text(titleKey, mapOf("name" to item.name)),
                description = "",
                location = "",
                startEpochMillis = start,
                endEpochMillis = end,
                timeZoneId = "",
                organizer = "",
                attendees = emptyList(),
                sequence = 0,
                origin = CalendarEventOrigin.MORGA_LOCAL,
                sourceName = calendarName,
                allDay = true,
            )
        }
    }
}

/**
 * Without a user id, only the default repository is searched.
 */
internal fun contactDateRepositories(userId: String?): List<AddressBookRepository> =
    listOfNotNull(defaultAddressBookRepository(), userId?.let(::defaultAddressBookRepository))

/**
 * Rebuilds events over exactly the previous event's span and matches by uid. The result is null
 * when the contact's date was removed or edited, because the vCard value is part of the uid.
 */
internal fun refreshOpenedContactDate(
    previous: CalendarEvent,
    dates: List<CalendarContactDate>,
    i18n: MorgaI18n,
): CalendarEvent? = contactDateCalendarEvents(dates, CalendarWindow(previous.startEpochMillis, previous.endEpochMillis, "", 0, 1), i18n)
    .firstOrNull { it.uid == previous.uid }

/**
 * [ContactDateCalendarSettings] for the settings page: its eye and star are the contact-date
 * calendar's entries in the preferences' visible and favorite calendars. A toggle is saved only
 * over the preferences it was made on, so a change made elsewhere meanwhile is not overwritten.
 * Beside them, [VaultLocalPreference] keeps the favourites on this device only, out of the vault's
 * sync (the shown calendars' switch stands above, with the CalDAV connections' eyes).
 */
@Composable
internal fun ContactDateCalendarPreferences() {
    val store = remember { defaultPreferencesStore() }
    var preferences by remember { mutableStateOf<MailPreferences?>(null) }
    var saving by remember { mutableStateOf<MailPreferences?>(null) }
    // Keyed on the pending value. On the first run it is null, so preferences are just loaded.
    // Later, the new value is shown only if saveIfUnchanged accepts it against the preferences the
    // toggle was based on; otherwise the store is reloaded.
    LaunchedEffect(saving) {
        val next = saving
        try {
            preferences = if (next != null && preferences?.let { store.saveIfUnchanged(it, next) } == true) next else store.load()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // The last loaded preferences stay shown when loading or saving fails.
        }
    }
    // Nothing is drawn until the first load succeeds.
    val loaded = preferences ?: return
    // Adds or removes this calendar's id in the given preference list.
    fun toggled(ids: List<String>, on: Boolean) = if (on) ids + ContactDateCalendarId else ids - ContactDateCalendarId
    ContactDateCalendarSettings(
        visible = ContactDateCalendarId in loaded.selectedCalendarIds,
        favorite = ContactDateCalendarId in loaded.favoriteCalendarIds,
        onVisibilityChanged = { saving = loaded.copy(selectedCalendarIds = toggled(loaded.selectedCalendarIds, it)) },
        onFavoriteChanged = { saving = loaded.copy(favoriteCalendarIds = toggled(loaded.favoriteCalendarIds, it)) },
    )
    VaultLocalPreference(VaultPreference.FAVORITES, tr(VaultPreference.FAVORITES.labelKey))
}
