package de.teltedex.caldavmail.protocol

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.Settings
import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.Configuration
import androidx.work.WorkManager
import de.teltedex.caldavmail.R
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AndroidStorageEnvironment
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.nodes
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import morga.calendar.CalendarProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * D2 from the app's start against radicale, which lists no mailbox address: "Show on the device"
 * on a CalDAV calendar asks for the calendar permission (request 4103; a denial says so), the
 * activation dialog takes the owner as unknown, and the provider then holds the copy with the
 * server's event; the event edited on the phone reaches radicale with "Sync now"; the direction
 * changed to "server to device" keeps the phone's next edit off radicale, reviewed and kept on the
 * phone (D3); switching the copy off asks before the device calendar is deleted, and without
 * calendar access asks for it first.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarCopyFromStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aCalendarsDeviceCopyIsSwitchedOnSyncedAndOffFromTheSettings(): Unit = TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        AndroidKeyStoreStandIn.install()
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        AndroidStorageEnvironment.context = app
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val url = dav.url("cal")
        val settings = ConnectionSettings("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
            "127.0.0.1", 465, url, TestServers.USER, TestServers.PASSWORD)
        val start = LocalDate.now().atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        CalDavEventWriter().create(settings, url, "Planung", "Raum 1", start, start + 3_600_000L)
        runBlocking {
            defaultAccountStore().save(AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
                "127.0.0.1", 465, url, TestServers.USER, TestServers.PASSWORD))
        }

        val activity = startMainActivity()
        val i18n = AppScreen.offMain { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.calendar"))

        toggleAfter(i18n.text("dav_device.enable"))
        answerCalendarRequest(activity, null, granted = false)
        settle { true.takeIf { i18n.text("dav_device.permission") in texts() } }
        val denied = shadowOf(activity).lastRequestedPermission
        toggleAfter(i18n.text("dav_device.enable"))
        answerCalendarRequest(activity, denied, granted = true)

        // The server lists no address: the owner is confirmed as unknown.
        settle { true.takeIf { i18n.text("dav_device.activation_title") in texts() } }
        toggleBefore(i18n.text("dav_device.owner_unknown"))
        click(app.getString(R.string.device_export_activate_confirm))
        // The copy is done once the settings offer "Sync now"; the provider then holds the event.
        settle { true.takeIf { i18n.text("dav_device.sync_now") in texts() } }
        val copy = deviceEvents().single { it.second == "Planung" }

        // The phone's edit reaches radicale with "Sync now".
        app.contentResolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, copy.first),
            ContentValues().apply { put(CalendarContract.Events.TITLE, "Planung am Telefon") }, null, null)
        click(i18n.text("dav_device.sync_now"))
        settle {
            true.takeIf {
                CalDavEventReader().load(settings, url, start - 86_400_000L, start + 86_400_000L).map { it.title } == listOf("Planung am Telefon")
            }
        }

        // An event added on the phone reaches radicale with "Sync now".
        insertPhoneEvent("Telefonat", start + 7_200_000L, start + 9_000_000L)
        click(i18n.text("dav_device.sync_now"))
        settle {
            true.takeIf {
                CalDavEventReader().load(settings, url, start - 86_400_000L, start + 86_400_000L).map { it.title }.sorted() ==
                    listOf("Planung am Telefon", "Telefonat")
            }
        }

        // D2: the direction becomes "server to device" in its dialog, checked, then applied.
        click(i18n.text("dav_device.direction_change"))
        click(i18n.text("dav_device.direction_check"))
        settle { true.takeIf { i18n.text("dav_device.direction_ready") in texts() } }
        click(i18n.text("dav_device.direction_apply"))
        settle { texts().takeIf { i18n.text("dav_device.direction_help") !in it && i18n.text("dav_device.inbound") in it && i18n.text("dav_device.sync_now") in it } }

        // D3: the phone's next edit is reviewed beside the server's version and kept on the phone
        // only; radicale keeps its own.
        app.contentResolver.update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, deviceEvents().single { it.second == "Telefonat" }.first),
            ContentValues().apply { put(CalendarContract.Events.TITLE, "Nur am Telefon") }, null, null)
        click(i18n.text("dav_device.retain_action"))
        click("Nur am Telefon")
        settle { true.takeIf { i18n.text("dav_device.retain_remote") in texts() && "Telefonat" in texts() } }
        click(i18n.text("dav_device.retain_apply"))
        settle { true.takeIf { i18n.text("dav_device.retain_confirmed") in texts() } }
        assertEquals(listOf("Planung am Telefon", "Nur am Telefon"), deviceEvents().map { it.second })
        assertEquals(listOf("Planung am Telefon", "Telefonat"),
            CalDavEventReader().load(settings, url, start - 86_400_000L, start + 86_400_000L).map { it.title }.sorted())

        // Calendar access withdrawn since: the confirmed deletion asks for it, and a denial says so
        // and deletes nothing.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val calendars = deviceCalendars()
        toggleAfter(i18n.text("dav_device.enable"))
        settle { true.takeIf { app.getString(R.string.dav_device_delete_title) in texts() } }
        click(app.getString(R.string.dav_device_delete_confirm))
        answerCalendarRequest(activity, shadowOf(activity).lastRequestedPermission, granted = false)
        settle { true.takeIf { i18n.text("dav_device.permission") in texts() } }
        assertEquals(calendars, deviceCalendars())
        val refused = shadowOf(activity).lastRequestedPermission
        toggleAfter(i18n.text("dav_device.enable"))
        settle { true.takeIf { app.getString(R.string.dav_device_delete_title) in texts() } }
        click(app.getString(R.string.dav_device_delete_confirm))
        answerCalendarRequest(activity, refused, granted = true)
        settle { true.takeIf { deviceEvents().isEmpty() && deviceCalendars() == 0 } }
        Unit
    }

    /** The provider's events (id and title), deleted ones left out. */
    private fun deviceEvents(): List<Pair<Long, String>> = app.contentResolver.query(
        CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events._ID, CalendarContract.Events.TITLE), "deleted=0", null, null,
    )!!.use { c -> buildList { while (c.moveToNext()) add(c.getLong(0) to c.getString(1)) } }

    private fun deviceCalendars(): Int =
        app.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID), null, null, null)!!.use { it.count }

    /** Taps the switch that follows [label] once it is usable. */
    private fun toggleAfter(label: String) = settle { switchAfter(label) }.config[SemanticsActions.OnClick].action!!()

    /** Taps the checkbox that comes just before [label]. */
    private fun toggleBefore(label: String) = settle {
        val all = nodes()
        val at = all.indexOfFirst { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        all.take(at.coerceAtLeast(0)).lastOrNull { SemanticsProperties.ToggleableState in it.config }
    }.config[SemanticsActions.OnClick].action!!()
}
