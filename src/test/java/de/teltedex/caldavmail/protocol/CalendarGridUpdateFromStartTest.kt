/*
 * Checks that moving a meeting in the week grid sends an update to the attendee. An event
 * organized by alice with bob as attendee is put on radicale at today's local noon. The app is
 * opened on the calendar and the one-week grid is put into editing mode. The card is found as
 * accessibility node 1,000,000 of the canvas, selected with an accessibility click, and dragged
 * down by its own height with synthetic touch events. The test then taps the send-update choice
 * and expects one mail to bob with METHOD:REQUEST. Finally it runs the pending calendar mutations
 * itself and checks that the stored start has left noon.
 */
package de.teltedex.caldavmail.protocol

import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import androidkeystore.AndroidKeyStoreStandIn
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import com.icegreen.greenmail.util.GreenMailUtil
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.MorgaCloudSession
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.processPendingCalendarMutations
import de.teltedex.caldavmail.startAppProviders
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.CalDavMailApp
import de.teltedex.caldavmail.ui.CalendarCanvasView
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * C3 from the app's root on radicale and GreenMail: an event with an attendee, dragged to another
 * time in the week grid's editing, asks before it is saved; "send update" saves it at its new time
 * and the attendee gets the organizer's update (METHOD:REQUEST).
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class CalendarGridUpdateFromStartTest {
    @Test
    fun meetingDraggedInTheGridSendsTheUpdate() {
        // Created before the try so finally can stop it even if radicale or any assertion fails.
        val mail = TestServers.greenMail()
        try {
            TestServers.Radicale("cal", "VCALENDAR").use { dav ->
                AndroidKeyStoreStandIn.install()
                startAppProviders()
                initializeSecureStorage(RuntimeEnvironment.getApplication())
                // Calendar mail needs Plus; the test's own call sets the plan.
                runBlocking { defaultMorgaCloudSessionStore().save(MorgaCloudSession("u1", "a@b.example", "A", "d1", "t", "r", Long.MAX_VALUE, Long.MAX_VALUE, accountPlan = "plus")) }
                val calendar = CalendarCollection(dav.url("cal"), "Kalender")
                // The mail ports are GreenMail's, so the update mail is captured in
                // mail.receivedMessages.
                val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1",
                    mail.imaps.port, "127.0.0.1", mail.smtps.port, calendar.url, calendarCollections = listOf(calendar))
                // Today's local noon is the original start; the final assertion compares the
                // server's start against it.
                val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                val utc = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
                val settings = ConnectionSettings("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
                    "127.0.0.1", 465, calendar.url, TestServers.USER, TestServers.PASSWORD)
                // ORGANIZER is the account's own address and bob is the only ATTENDEE, so the
                // update goes from alice to bob.
                CalDavMailFileImporter().importFile(settings, calendar.url,
                    "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:grid-2@example.test\r\n" +
                        "DTSTAMP:20260101T080000Z\r\nDTSTART:${utc.format(Instant.ofEpochMilli(noon))}\r\n" +
                        "DTEND:${utc.format(Instant.ofEpochMilli(noon + 3_600_000L))}\r\nSUMMARY:Planung\r\n" +
                        "ORGANIZER:mailto:alice@example.test\r\nATTENDEE;PARTSTAT=NEEDS-ACTION:mailto:bob@example.test\r\n" +
                        "END:VEVENT\r\nEND:VCALENDAR\r\n", "") { }
                runBlocking { defaultAccountStore().save(account); showCalendars(account) }
                val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
                val app = Robolectric.buildActivity(ComponentActivity::class.java).setup()
                app.get().setContent { CalDavMailApp(WorkspaceOpenRequest(section = AppSection.CALENDAR, sequence = 1), null, {}) }

                AppScreen.click(i18n.text("calendar.one_week"))
                AppScreen.click(i18n.text("calendar.grid_edit"))
                var grid: CalendarCanvasView? = null
                // Polls with a fresh layout and canvas lookup until node 1,000,000 describes the
                // Planung card.
                AppScreen.waitFor {
                    grid = canvas(app.get().window.decorView)
                    grid?.accessibilityNodeProvider?.createAccessibilityNodeInfo(1_000_000)?.contentDescription?.startsWith("Planung") == true
                }
                // In grid editing a tap on the card selects it; a finger on the selected card moves it.
                grid!!.accessibilityNodeProvider.performAction(1_000_000, AccessibilityNodeInfo.ACTION_CLICK, null)
                // The drag only moves a card that is already selected, so the test waits for the
                // node to report selected before touching it.
                AppScreen.waitFor { grid!!.accessibilityNodeProvider.createAccessibilityNodeInfo(1_000_000)?.isSelected == true }
                // Bounds are relative to the canvas, which matches the coordinates of touch events
                // dispatched to the canvas.
                val card = Rect().also { grid!!.accessibilityNodeProvider.createAccessibilityNodeInfo(1_000_000)!!.getBoundsInParent(it) }
                // Starts at the card's centre and moves down by one card height, so the dropped
                // start differs from noon.
                drag(grid!!, card.exactCenterX(), card.exactCenterY(), card.height().toFloat())
                // After the drop the app asks before saving; this answers with sending the update.
                AppScreen.click(i18n.text("calendar.grid_update_send"))

                AppScreen.waitFor { mail.receivedMessages.isNotEmpty() }
                val update = mail.receivedMessages.single()
                assertEquals("bob@example.test", update.allRecipients.single().toString())
                assertTrue("METHOD:REQUEST" in GreenMailUtil.getWholeMessage(update))
                // Runs the pending calendar mutations off the main thread before the server copy
                // is read below.
                AppScreen.offMain { processPendingCalendarMutations(listOf(account)) }
                // The window covers 12 hours (43,200,000 ms) on each side of noon. single() also
                // fails if the move left two copies of the event.
                val onServer = runBlocking { defaultCalendarEventReader().load(account, calendar, noon - 43_200_000L, noon + 43_200_000L) }
                // Only checks that the start changed, not the exact new time.
                assertNotEquals(noon, onServer.single().startEpochMillis)
                app.pause().stop().destroy()
                repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
            }
        } finally {
            mail.stop()
        }
    }

    /** A finger put on ([x], [y]), moved down by [distance] in steps and lifted. */
    private fun drag(view: View, x: Float, y: Float, distance: Float) {
        // All events of the gesture share this down time, which MotionEvent uses to tie them
        // together.
        val down = SystemClock.uptimeMillis()
        // Each event is dispatched directly to the view and recycled. The main looper is then
        // idled, so the UI has handled the event before the next one arrives.
        fun send(action: Int, dy: Float, at: Long) {
            // Meta state is 0 and x stays fixed, so the gesture is purely vertical.
            val event = MotionEvent.obtain(down, at, action, x, y + dy, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idle()
        }
        send(MotionEvent.ACTION_DOWN, 0f, down)
        (1..10).forEach { step -> send(MotionEvent.ACTION_MOVE, distance * step / 10, down + step * 16L) }
        // Lifted at the full distance 200 ms after the down, which is 40 ms after the last move at
        // 160 ms.
        send(MotionEvent.ACTION_UP, distance, down + 200L)
    }

    /**
     * Forces layout on the Compose view root before searching, so the canvas and its accessibility
     * nodes reflect the current frame.
     */
    private fun canvas(root: View): CalendarCanvasView? {
        (views(root).firstOrNull { it is ViewRootForTest } as ViewRootForTest?)?.measureAndLayoutForTest()
        return views(root).filterIsInstance<CalendarCanvasView>().firstOrNull()
    }

    /**
     * Recursive pre-order walk that returns the view itself followed by every descendant.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
