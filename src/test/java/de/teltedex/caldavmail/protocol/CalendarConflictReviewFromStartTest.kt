package de.teltedex.caldavmail.protocol

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarMutationQueue
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.processPendingCalendarMutations
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.WindowNodes.type
import de.teltedex.caldavmail.ui.calendarInputTime
import java.time.LocalDate
import java.util.concurrent.CompletableFuture
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * C11 from the app's start on radicale: an event edited in the app while another client changes it
 * on the server comes back from the queued upload for review, with both versions; keeping the local
 * version opens it in the editor on the server's current version, and saving it goes up over it.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarConflictReviewFromStartTest {
    @Test
    fun eventChangedOnBothSidesIsReviewedAndTheLocalVersionKept() { TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        val day = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val calendar = CalendarCollection(dav.url("cal"), "Kalender")
        val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993, "127.0.0.1", 465,
            calendarUrl = calendar.url, calendarCollections = listOf(calendar))
        val reader = defaultCalendarEventReader()
        startMainActivity()
        val i18n = runBlocking {
            defaultAccountStore().save(account)
            showCalendars(account)
            reader.create(account, calendar, "Planung", "Raum 1", day + 43_200_000L, day + 46_800_000L)
            MorgaI18n(defaultLanguageStore().load())
        }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("nav.calendar"))
        click("${calendarInputTime(day + 43_200_000L)}  Planung")
        click(i18n.text("common.edit"))
        runBlocking {
            // Another client changes the event while it is being edited here.
            val server = reader.load(account, calendar, day, day + 86_400_000L).single()
            reader.save(account, calendar, server.copy(title = "Planung Server"))
        }
        type(i18n.text("calendar.event_title"), "Planung lokal")
        click(i18n.text("common.save"))
        settle { i18n.text("calendar.one_week").takeIf { it in texts() } }
        upload(account)
        click(i18n.text("calendar_core.review", mapOf("count" to 1)))
        settle { "Planung Server".takeIf { it in texts() && "Planung lokal" in texts() } }
        click(i18n.text("contacts.keep_local"))
        click(i18n.text("common.save"))
        settle { i18n.text("calendar.one_week").takeIf { it in texts() } }

        assertEquals(emptyList<Any>(), upload(account))
        val saved = runBlocking { reader.load(account, calendar, day, day + 86_400_000L) }
        assertEquals(listOf("Planung lokal"), saved.map { it.title })
    } }

    /**
     * The queued changes go up as the mutation sync worker sends them, off the main thread, which
     * keeps running the app meanwhile (the app's queue reads hold the queue's lock across the main
     * thread); gives what stays queued.
     */
    private fun upload(account: AccountDraft): List<Any> {
        val upload = CompletableFuture.supplyAsync {
            runBlocking { processPendingCalendarMutations(listOf(account)); defaultCalendarMutationQueue().pending() }
        }
        return settle { upload.getNow(null) }
    }
}
