/*
 * Exercises the device calendar gateway against a calendar content provider registered through
 * Robolectric. One test grants calendar permissions and takes a calendar through listing, loading,
 * creating an event, hiding and removal. The other shows that without permission nothing is listed
 * and a denied request answers false. Both tests first insert a calendar and one event the way
 * another app's sync adapter would, and the gateway's calendar URL is built from the ANDROID_ID
 * set in setUp and the calendar's row id.
 */
package de.teltedex.caldavmail.domain

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.Settings
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import morga.calendar.CalendarProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** D1: plain Android calendars through the app's device calendar gateway. */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarGatewayTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Every CalendarContract call through the content resolver goes to
        // CalendarProviderStandIn.
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        AndroidStorageEnvironment.context = app
        // The expected calendar URL in the first test embeds this id.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    }

    /** Another app's calendar with one event, written as its sync adapter. */
    private fun phoneCalendar(): Long {
        // The calendar provider only lets a caller insert calendar rows when the sync-adapter flag
        // and the account name and type come as query parameters.
        val asAdapter = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "Phone")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL").build()
        val calendarId = ContentUris.parseId(app.contentResolver.insert(asAdapter, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Telefon")
            put(CalendarContract.Calendars.OWNER_ACCOUNT, "Phone")
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.VISIBLE, 1)
        })!!)
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, "Zahnarzt")
            // The event lasts 3_600_000 ms, one hour, and lies inside the window that both loads
            // use.
            put(CalendarContract.Events.DTSTART, 1_800_000_000_000L)
            put(CalendarContract.Events.DTEND, 1_800_003_600_000L)
            put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Berlin")
        })
        return calendarId
    }

    @Test
    fun showsEditsAndRemovesAPlainDeviceCalendar() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val calendarId = phoneCalendar()
        val gateway = defaultDeviceCalendarGateway()
        val calendar = gateway.calendars().single()
        assertEquals("device://device-1/$calendarId", calendar.url)
        assertEquals("Telefon", calendar.displayName)
        // The window from 1_799_990_000_000 to 1_800_100_000_000 contains the inserted event's
        // start, so exactly that one title is expected.
        val events = gateway.load(calendar, 1_799_990_000_000L, 1_800_100_000_000L)
        assertEquals(listOf("Zahnarzt"), events.map { it.title })

        gateway.create(calendar, "Besprechung", "Raum 2", 1_800_010_000_000L, 1_800_013_600_000L)
        assertEquals(
            listOf("Zahnarzt", "Besprechung"),
            gateway.load(calendar, 1_799_990_000_000L, 1_800_100_000_000L).map { it.title },
        )
        assertTrue(gateway.setVisible(calendar, false))
        assertFalse(gateway.calendars().single().isVisible)

        // Removal takes the result of reviewRemoval, so the review step runs before
        // removeCalendar; afterwards no calendar is listed.
        gateway.removeCalendar(gateway.reviewRemoval(gateway.calendars().single()))
        assertTrue(gateway.calendars().isEmpty())
    }

    @Test
    fun withoutPermissionNothingIsShownAndADeniedRequestSaysNo() = runBlocking {
        phoneCalendar()
        val gateway = defaultDeviceCalendarGateway()
        assertTrue(gateway.calendars().isEmpty())
        // No activity to ask from: the request answers false at once.
        assertFalse(gateway.requestPermission())

        initializeDeviceCalendarAccess(Robolectric.buildActivity(Activity::class.java).setup().get())
        val answer = async { gateway.requestPermission() }
        // runBlocking runs on one thread, so the async request only starts once this coroutine
        // suspends; yield lets it start before the denial is delivered.
        yield()
        completeDeviceCalendarPermissionRequest(false)
        assertFalse(answer.await())
        assertTrue(gateway.calendars().isEmpty())
    }
}
