package de.teltedex.caldavmail.protocol

import android.content.ContentValues
import android.provider.CalendarContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarSelectionId
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.nodes
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.WindowNodes.type
import java.time.ZoneId
import org.robolectric.RuntimeEnvironment

/**
 * Shows a saved account's calendars (their eyes on), as the calendar settings do for a connection
 * added there: the month reads the shown calendars only.
 */
internal suspend fun showCalendars(account: AccountDraft) {
    val store = defaultPreferencesStore()
    val ids = account.calendarCollections.map { calendarSelectionId(account.accountKey(), it.url) }
    store.save(store.load().let { it.copy(selectedCalendarIds = it.selectedCalendarIds + ids) })
}

/** The first eye after the text [name] in the calendar settings (its button) if it is described as [description]. */
internal fun eye(name: String, description: String, i18n: MorgaI18n): SemanticsNode? {
    val all = nodes()
    val at = all.indexOfFirst { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == name } }
    val eyes = listOf(i18n.text("settings.calendar_hide"), i18n.text("settings.calendar_show"))
    val eye = all.drop(at + 1).firstOrNull { node -> node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it in eyes } }
        ?.takeIf { at >= 0 && description in it.config[SemanticsProperties.ContentDescription] } ?: return null
    return generateSequence(eye) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
}

/** Adds [dav]'s CalDAV account in the open Settings › Calendar as a user does: tested, then created. */
internal fun addCalDavAccount(i18n: MorgaI18n, dav: TestServers.Radicale) {
    click(i18n.text("account.add"))
    type(i18n.text("account.username"), TestServers.USER)
    type(i18n.text("account.password"), TestServers.PASSWORD)
    type(i18n.text("account.server_url"), dav.origin + "/")
    click(i18n.text("account.test_caldav"))
    settle { texts().firstOrNull { it.startsWith("CalDAV ✓") } }
    click(i18n.text("account.create"))
}

/** The phone adds the event [title] from [start] to [end] to its first calendar (the device copy). */
internal fun insertPhoneEvent(title: String, start: Long, end: Long) {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val calendarId = resolver.query(CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID),
        null, null, null)!!.use { it.moveToFirst(); it.getLong(0) }
    resolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
        put(CalendarContract.Events.CALENDAR_ID, calendarId)
        put(CalendarContract.Events.TITLE, title)
        put(CalendarContract.Events.DTSTART, start)
        put(CalendarContract.Events.DTEND, end)
        put(CalendarContract.Events.EVENT_TIMEZONE, ZoneId.systemDefault().id)
    })
}

/** The provider's event titles, deleted ones left out. */
internal fun deviceEvents(): List<String> = RuntimeEnvironment.getApplication().contentResolver.query(
    CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE), "deleted=0", null, null,
)!!.use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

/** Taps the radio button that comes just before [label]. */
internal fun select(label: String) = settle {
    val all = nodes()
    val at = all.indexOfLast { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
    all.take(at.coerceAtLeast(0)).lastOrNull { SemanticsProperties.Selected in it.config }
}.config[SemanticsActions.OnClick].action!!()
