/*
 * Checks that hiding one of an account's two CalDAV calendars in the settings removes that
 * calendar's event from the month while the other calendar's event stays. One event is created at
 * today's noon in each collection directly through the event reader: "Bleibt" in the work calendar
 * and "Weg" in the private one. The test waits for both to appear in the month, toggles the
 * private calendar's eye in the calendar settings tab, then returns to the month. Waiting for
 * "Bleibt" again before the final assertion makes sure the month has been drawn once more before
 * "Weg" is looked for.
 */
package de.teltedex.caldavmail.protocol

import androidx.compose.ui.semantics.SemanticsActions
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.calendarInputTime
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** C2 from the app's start on radicale: a CalDAV calendar hidden with its eye in the calendar settings leaves the month; the other stays. */
@RunWith(RobolectricTestRunner::class)
class CalendarVisibilityFromStartTest {
    @Test
    fun calendarHiddenWithItsEyeLeavesTheMonth() { TestServers.Radicale("cal", "VCALENDAR", "private", "VCALENDAR").use { dav ->
        val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val work = CalendarCollection(dav.url("cal"), "Arbeit")
        val private = CalendarCollection(dav.url("private"), "Privat")
        val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993, "127.0.0.1", 465,
            calendarUrl = work.url, calendarCollections = listOf(work, private))
        startMainActivity()
        val i18n = runBlocking {
            defaultAccountStore().save(account)
            showCalendars(account)
            defaultCalendarEventReader().create(account, work, "Bleibt", "", noon, noon + 3_600_000L)
            defaultCalendarEventReader().create(account, private, "Weg", "", noon, noon + 3_600_000L)
            MorgaI18n(defaultLanguageStore().load())
        }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("nav.calendar"))
        // settle repeats its block until it yields non-null, and true.takeIf gives null until both
        // labels are present.
        settle { true.takeIf { "${calendarInputTime(noon)}  Weg" in texts() && "${calendarInputTime(noon)}  Bleibt" in texts() } }

        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.calendar"))
        // The eye beside the calendar's name; saved once it reads "show".
        settle { eye("  Privat", i18n.text("settings.calendar_hide"), i18n) }.config[SemanticsActions.OnClick].action!!()
        // The description switching to show confirms that the toggle was saved before the settings
        // are left.
        settle { eye("  Privat", i18n.text("settings.calendar_show"), i18n) }
        clickDescribed(i18n.text("common.close"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.calendar"))

        settle { true.takeIf { "${calendarInputTime(noon)}  Bleibt" in texts() } }
        // endsWith matches the title whatever time precedes it.
        assertTrue(texts().none { it.endsWith("  Weg") })
    } }
}
