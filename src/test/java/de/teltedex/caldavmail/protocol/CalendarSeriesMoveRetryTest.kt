package de.teltedex.caldavmail.protocol

import android.os.Looper
import androidkeystore.AndroidKeyStoreStandIn
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarMutationQueue
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.processPendingCalendarMutations
import de.teltedex.caldavmail.startAppProviders
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.CalDavMailApp
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.calendarInputTime
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * C3's series move after a version review, from the app's root on radicale: a series given another
 * calendar in the editor but changed on the server before the upload is not moved; the month shows
 * the failed move with a retry, and after the retry the next upload moves the series as the server
 * has it now.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarSeriesMoveRetryTest {
    @Test
    fun seriesMoveChangedOnTheServerIsRetried() = TestServers.Radicale("cal", "VCALENDAR", "other", "VCALENDAR").use { dav ->
        AndroidKeyStoreStandIn.install()
        startAppProviders()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val calendar = CalendarCollection(dav.url("cal"), "Kalender")
        val other = CalendarCollection(dav.url("other"), "Andere")
        val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
            "127.0.0.1", 465, calendar.url, calendarCollections = listOf(calendar, other))
        val start = LocalDate.now().atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val utc = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
        fun series(title: String) = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:series-1@example.test\r\n" +
            "DTSTAMP:20260101T080000Z\r\nDTSTART:${utc.format(Instant.ofEpochMilli(start))}\r\n" +
            "DTEND:${utc.format(Instant.ofEpochMilli(start + 3_600_000L))}\r\nRRULE:FREQ=DAILY;COUNT=3\r\n" +
            "SUMMARY:$title\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        val resource = "${calendar.url}series-1.ics"
        val client = OkHttpClient()
        fun put(text: String) = client.newCall(Request.Builder().url(resource).header("Authorization", Credentials.basic(TestServers.USER, TestServers.PASSWORD))
            .put(text.toRequestBody("text/calendar".toMediaType())).build()).execute().use { check(it.isSuccessful) { it.code } }
        put(series("Serie"))
        runBlocking { defaultAccountStore().save(account); showCalendars(account) }
        val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
        val app = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        app.get().setContent { CalDavMailApp(WorkspaceOpenRequest(section = AppSection.CALENDAR, sequence = 1), null, {}) }
        // The first start asks to confirm the time zone; its dialog has a cancel button of its own.
        AppScreen.click(i18n.text("settings.user_time_zone_confirm"))

        AppScreen.click("${calendarInputTime(start)}  Serie")
        AppScreen.click(i18n.text("common.edit"))
        AppScreen.click("Andere")
        AppScreen.click(i18n.text("common.save"))
        AppScreen.waitFor { i18n.text("calendar.one_week") in AppScreen.texts() }
        // Another client changes the series before the queued move goes up: the move fails.
        put(series("Serie geändert"))
        // The upload runs off the main thread, which keeps running the app meanwhile (an app coroutine may hold the queue's lock).
        val upload = CompletableFuture.supplyAsync { runBlocking { processPendingCalendarMutations(listOf(account)) } }
        AppScreen.waitFor { upload.isDone }

        val failed = i18n.text("calendar.series_move_failed").substringBefore("{title}") + "Serie"
        AppScreen.waitFor { AppScreen.texts().any { it.startsWith(failed) } }
        AppScreen.click(i18n.text("common.retry"))
        AppScreen.waitFor { AppScreen.texts().none { it.startsWith(failed) } }
        val retried = CompletableFuture.supplyAsync { runBlocking { processPendingCalendarMutations(listOf(account)) } }
        AppScreen.waitFor { retried.isDone }

        assertTrue(AppScreen.offMain { defaultCalendarMutationQueue().pending() }.isEmpty())
        val week = start - 86_400_000L to start + 5 * 86_400_000L
        assertTrue(runBlocking { defaultCalendarEventReader().load(account, calendar, week.first, week.second) }.isEmpty())
        assertEquals(List(3) { "Serie geändert" }, runBlocking { defaultCalendarEventReader().load(account, other, week.first, week.second) }.map { it.title })
        app.pause().stop().destroy()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
    }
}
