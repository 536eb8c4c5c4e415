/*
 * Drives the app from MainActivity's start to show a phone calendar's event. phoneCalendar first
 * writes "Handy-Kalender" with one event at today's noon into the provider. The test then opens
 * Settings › Calendar and switches on device access. It refuses the first permission request and
 * grants the second, then expects the event in the month and the calendar in the new-event editor.
 * switchAfter and answerCalendarRequest are internal and serve other tests in the package too.
 * answerCalendarRequest takes the previously answered request, so each answer waits for a request
 * object it has not seen yet.
 */
package de.teltedex.caldavmail.protocol

import android.app.Activity
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.work.Configuration
import androidx.work.WorkManager
import de.teltedex.caldavmail.MainActivity
import de.teltedex.caldavmail.domain.AndroidStorageEnvironment
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.nodes
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.calendarInputTime
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import morga.calendar.CalendarProviderStandIn
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/**
 * D1 from the app's start: the phone's own calendar ("Handy-Kalender" with one event today) joins
 * the month and the editor's calendars once Settings › Calendar includes device calendars; the
 * switch asks for the calendar permission (request 4103), and a denied answer says so and shows
 * nothing.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarMonthFromStartTest {
    @Test
    fun aDeviceCalendarsEventShowsInTheMonthOnceAccessIsGranted() {
        val app = RuntimeEnvironment.getApplication()
        // WorkManager.initialize throws if WorkManager is already set up in this process, so
        // runCatching makes the call harmless on a repeat.
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        AndroidStorageEnvironment.context = app
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        phoneCalendar("Handy-Kalender", "Zahnarzt", noon)

        val activity = startMainActivity()
        // Labels come from the stored language, so the texts the test taps match the ones the app
        // renders.
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.calendar"))

        toggleAfter(i18n.text("calendar.device_access"))
        answerCalendarRequest(activity, null, granted = false)
        settle { true.takeIf { i18n.text("settings.calendar_permission_denied") in texts() } }

        // Kept so the second answer waits for a request newer than the refused one instead of
        // answering it again.
        val denied = shadowOf(activity).lastRequestedPermission
        toggleAfter(i18n.text("calendar.device_access"))
        answerCalendarRequest(activity, denied, granted = true)
        // The switch is on, and usable again once the answer is saved.
        settle { switchAfter(i18n.text("calendar.device_access"))?.takeIf { it.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.On } }

        clickDescribed(i18n.text("common.close"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("nav.calendar"))
        // The month's row text is the formatted time, two spaces and the title.
        settle { true.takeIf { "${calendarInputTime(noon)}  Zahnarzt" in texts() } }
        click(i18n.text("calendar.new_event"))
        settle { true.takeIf { "Handy-Kalender" in texts() } }
    }

    /** Another app's calendar with one event, written as its sync adapter. */
    private fun phoneCalendar(name: String, title: String, start: Long) {
        val app = RuntimeEnvironment.getApplication()
        // Inserting into Calendars takes a sync-adapter URI that names the account, here "Phone"
        // of type LOCAL.
        val asAdapter = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "Phone")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL").build()
        // parseId reads the new calendar's id from the returned URI; !! fails the test if the
        // insert returns null.
        val calendarId = ContentUris.parseId(app.contentResolver.insert(asAdapter, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, "Phone")
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
            put(CalendarContract.Calendars.VISIBLE, 1)
        })!!)
        // The event is inserted without the sync-adapter parameters, as an ordinary app would do
        // it; the provider requires EVENT_TIMEZONE on events that are not all-day.
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DTSTART, start)
            // Ends one hour (3,600,000 ms) after the start.
            put(CalendarContract.Events.DTEND, start + 3_600_000L)
            put(CalendarContract.Events.EVENT_TIMEZONE, ZoneId.systemDefault().id)
        })
    }

    /** Taps the switch that follows [label] once it is usable. */
    private fun toggleAfter(label: String) = settle { switchAfter(label) }.config[SemanticsActions.OnClick].action!!()
}

/** The usable switch that follows [label], if shown. */
internal fun switchAfter(label: String): SemanticsNode? {
    // Scans the flattened semantics nodes in their listed order.
    val all = nodes()
    val at = all.indexOfFirst { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
    // Without the label on screen there is no switch to find.
    if (at < 0) return null
    // Only the first toggleable node after the label is considered; when it is disabled the result
    // is null rather than a later switch, so callers that wrap this in settle wait until that
    // switch becomes usable.
    return all.drop(at + 1).firstOrNull { SemanticsProperties.ToggleableState in it.config }
        ?.takeIf { SemanticsProperties.Disabled !in it.config }
}

/**
 * Waits for the app's calendar permission request (4103) newer than [previous] and answers it as
 * the system dialog would: a grant is recorded, and the activity gets the answer.
 */
internal fun answerCalendarRequest(activity: MainActivity, previous: ShadowActivity.PermissionsRequest?, granted: Boolean) {
    // Compared by identity, so a request already answered (previous) is never answered twice; null
    // as previous accepts the first request with code 4103.
    val request = settle { shadowOf(activity).lastRequestedPermission?.takeIf { it !== previous && it.requestCode == 4103 } }
    // A request that names no permissions would leave nothing to grant or answer.
    assertFalse(request.requestedPermissions.isEmpty())
    // The grant is recorded before the result is dispatched, so permission checks in the result
    // handler already see it.
    if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    // Every requested permission gets the same answer; the results array below has one entry for
    // each name.
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Through the activity's own dispatch, which also ends the request it holds open.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 4103, Activity.RESULT_OK, Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result }))
}
