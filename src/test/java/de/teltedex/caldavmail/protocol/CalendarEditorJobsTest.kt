package de.teltedex.caldavmail.protocol

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.platform.ViewRootForTest
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.completeCalendarAttachmentPicker
import de.teltedex.caldavmail.domain.initializeCalendarEditorPlatform
import de.teltedex.caldavmail.ui.CalDavMailApp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.confirmUserTimeZone
import de.teltedex.caldavmail.domain.userPlanningTimeZoneId
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.processPendingCalendarMutations
import de.teltedex.caldavmail.startAppProviders
import de.teltedex.caldavmail.ui.CalendarCanvasView
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.WindowNodes
import android.os.Looper
import java.time.Duration
import androidkeystore.AndroidKeyStoreStandIn
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.robolectric.android.controller.ActivityController
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * C2–C4 from the app's root (CalDavMailApp opened on CALENDAR, as a calendar widget's action opens it) on
 * radicale: the week grid shows the server's event and opens it; an event made in the editor
 * reaches the server and is deleted from its details; a picked file goes up inline and comes back;
 * a start time the clock change repeats is saved at the instant picked in the editor.
 */
@RunWith(RobolectricTestRunner::class)
class CalendarEditorJobsTest {
    private val day = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private lateinit var account: AccountDraft
    private lateinit var calendar: CalendarCollection
    private lateinit var activity: ComponentActivity
    private lateinit var i18n: MorgaI18n
    private lateinit var app: ActivityController<ComponentActivity>

    /**
     * The app closes after each job and the main looper runs dry while its last background work
     * ends: a Compose dispatch left queued when Robolectric clears the looper for the next test
     * would never run again in this process.
     */
    @After
    fun close() {
        app.pause().stop().destroy()
        // The planning zone is the process's: the next job starts without one, as a fresh app does.
        userPlanningTimeZoneId.value = ""
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    @Test
    fun weekGridShowsAndOpensTheServersEvent() { TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        start(dav) { defaultCalendarEventReader().create(account, calendar, "Planung", "Raum 1", day + 43_200_000L, day + 46_800_000L) }
        AppScreen.click(i18n.text("calendar.one_week"))
        // The grid draws its cards; it offers each as an accessibility node (event ids from 1_000_000, in
        // start order: an event another test of this class left in the process's stores may come first).
        var id = 0
        val grid = settle { canvas()?.takeIf { grid -> (1_000_000..1_000_003).firstOrNull { card(grid, it) == "Planung, 12:00" }?.also { id = it } != null } }
        grid.accessibilityNodeProvider.performAction(id, AccessibilityNodeInfo.ACTION_CLICK, null)
        settle { "Raum 1".takeIf { it in AppScreen.texts() } }
    } }

    @Test
    fun eventMadeInTheEditorReachesTheServerAndIsDeleted() { TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        start(dav) {}
        AppScreen.click(i18n.text("calendar.new_event"))
        WindowNodes.type(i18n.text("calendar.event_title"), "Abstimmung")
        AppScreen.click(i18n.text("common.save"))
        val saved = uploaded().single()
        assertEquals("Abstimmung", saved.title)

        reopenMonth()
        AppScreen.click("${de.teltedex.caldavmail.ui.calendarInputTime(saved.startEpochMillis)}  Abstimmung")
        AppScreen.click(i18n.text("common.delete"))
        assertEquals(emptyList<Any>(), uploaded())
    } }

    @Test
    fun repeatedLocalTimeIsSavedAtThePickedInstant() { TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        // In Berlin 02:30 on 25 October 2026 comes twice: at +02:00, and at +01:00 after the clock goes back.
        start(dav) { defaultPreferencesStore().let { check(confirmUserTimeZone(it, it.load().userTimeZone, "Europe/Berlin")) } }
        try { saveAtRepeatedTime() } finally {
            // The process's stores outlive this job: the next one plans in the device's zone again.
            runBlocking { defaultPreferencesStore().let { confirmUserTimeZone(it, it.load().userTimeZone, ZoneId.systemDefault().id) } }
        }
    } }

    private fun saveAtRepeatedTime() {
        AppScreen.click(i18n.text("calendar.new_event"))
        WindowNodes.type(i18n.text("calendar.event_title"), "Nachtschicht")
        WindowNodes.type(i18n.text("calendar.event_date"), "25.10.2026")
        WindowNodes.type(i18n.text("calendar.grid_edit_start"), "02:30")
        WindowNodes.type(i18n.text("calendar.grid_edit_end"), "03:30")
        AppScreen.click(i18n.text("calendar.time_later", mapOf("offset" to "+01:00")))
        AppScreen.click(i18n.text("common.save"))
        settle { i18n.text("calendar.one_week").takeIf { it in AppScreen.texts() } }
        val night = Instant.parse("2026-10-25T00:00:00Z").toEpochMilli()
        val saved = AppScreen.offMain {
            processPendingCalendarMutations(listOf(account))
            defaultCalendarEventReader().load(account, calendar, night, night + 86_400_000L)
        }.single()
        assertEquals(listOf(Instant.parse("2026-10-25T01:30:00Z"), Instant.parse("2026-10-25T02:30:00Z")),
            listOf(saved.startEpochMillis, saved.endEpochMillis).map(Instant::ofEpochMilli))
    }

    @Test
    fun pickedAttachmentIsStoredInlineAndOpens() { TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        start(dav) {}
        val file = Uri.parse("content://files/plan.txt")
        shadowOf(activity.contentResolver).registerInputStream(file, "Tagesordnung".byteInputStream())
        AppScreen.click(i18n.text("calendar.new_event"))
        WindowNodes.type(i18n.text("calendar.event_title"), "Mit Anhang")
        AppScreen.click(i18n.text("calendar.add_attachment"))
        val picker = settle { shadowOf(activity).nextStartedActivityForResult }
        check(picker.requestCode == 4105)
        completeCalendarAttachmentPicker(Activity.RESULT_OK, Intent().setData(file))
        AppScreen.click(i18n.text("common.save"))
        val attachment = uploaded().single().attachments.single()
        assertEquals("Tagesordnung", String(Base64.getDecoder().decode(attachment.base64Data)))
    } }

    private fun start(dav: TestServers.Radicale, prepare: suspend () -> Unit) {
        AndroidKeyStoreStandIn.install()
        startAppProviders()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        calendar = CalendarCollection(dav.url("cal"), "Kalender")
        account = AccountDraft(
            emailAddress = "alice@example.test",
            username = TestServers.USER,
            password = TestServers.PASSWORD,
            imapHost = "127.0.0.1",
            imapPort = 993,
            smtpHost = "127.0.0.1",
            smtpPort = 465,
            calendarUrl = calendar.url,
            calendarCollections = listOf(calendar),
        )
        runBlocking {
            defaultAccountStore().save(account)
            showCalendars(account)
            prepare()
            i18n = MorgaI18n(defaultLanguageStore().load())
        }
        app = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = app.get()
        // What MainActivity does on creation and on the picker's result (request 4105).
        initializeCalendarEditorPlatform(activity)
        activity.setContent { CalDavMailApp(WorkspaceOpenRequest(section = AppSection.CALENDAR, sequence = 1), null, {}) }
    }

    /** Back on the calendar, the queued change goes up as the mutation sync worker sends it; then the server's events of today. */
    private fun uploaded() = settle { i18n.text("calendar.one_week").takeIf { it in AppScreen.texts() } }.let {
        // Off the main thread: the editor's own upload holds the queue's lock across it.
        AppScreen.offMain {
            processPendingCalendarMutations(listOf(account))
            defaultCalendarEventReader().load(account, calendar, day, day + 86_400_000L)
        }
    }

    /** A month away and back, so the month reads the server again. */
    private fun reopenMonth() {
        AppScreen.click(i18n.text("calendar.scroll_next"))
        AppScreen.click(i18n.text("calendar.scroll_previous"))
    }

    /** Runs the main looper's clock on, frame by frame, until [read] gives a value. */
    private fun <T : Any> settle(read: () -> T?): T {
        var value: T? = null
        AppScreen.waitFor { value = read(); value != null }
        return value!!
    }

    private fun canvas(): CalendarCanvasView? {
        (views(activity.window.decorView).firstOrNull { it is ViewRootForTest } as ViewRootForTest?)?.measureAndLayoutForTest()
        return views(activity.window.decorView).filterIsInstance<CalendarCanvasView>().firstOrNull()
    }

    private fun card(grid: View, id: Int): String? =
        grid.accessibilityNodeProvider?.createAccessibilityNodeInfo(id)?.contentDescription?.toString()

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
