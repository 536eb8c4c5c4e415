package de.teltedex.caldavmail.protocol

import android.Manifest
import android.provider.CalendarContract
import android.provider.Settings
import androidkeystore.AndroidKeyStoreStandIn
import androidx.work.Configuration
import androidx.work.WorkManager
import de.teltedex.caldavmail.R
import de.teltedex.caldavmail.domain.AccountCategory
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AndroidStorageEnvironment
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarSeedResult
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DavDeviceSource
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarConnectionSource
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.settle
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
 * D3 from the app's start: a radicale calendar's device copy is kept when its CalDAV account is
 * removed in the settings' calendar tab (the removal asks what becomes of it), so the provider
 * keeps the calendar with its event; the account added again there offers the reconnect, whose
 * review offers the event the phone added meanwhile, created on radicale from there, and which
 * then links the copy to the account.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarReconnectFromStartTest {
    @Test
    fun aDeviceCopyKeptAtTheAccountsRemovalIsReconnectedToTheAccountAddedAgain(): Unit = TestServers.Radicale("cal", "VCALENDAR").use { dav ->
        // The phone adds an event to the kept copy.
        val reconnect = reviewDeviceCalendarReconnect(dav) { start -> insertPhoneEvent("Telefonat", start + 7_200_000L, start + 9_000_000L) }
        val i18n = reconnect.i18n
        val start = reconnect.start
        // The review offers the phone's event, created on radicale; checked again, the reconnect
        // links the copy to the account.
        click(i18n.text("dav_device.reconnect_review"))
        click(i18n.text("dav_device.reconnect_new") + ": Telefonat")
        click(i18n.text("dav_device.reconnect_new"))
        settle {
            true.takeIf {
                CalDavEventReader().load(reconnect.settings, reconnect.url, start - 86_400_000L, start + 86_400_000L).map { it.title }.sorted() == listOf("Planung", "Telefonat")
            }
        }
        click(i18n.text("dav_device.address_mismatch_change"))
        click(i18n.text("dav_device.reconnect_finish"))
        val added = AppScreen.offMain { defaultAccountStore().list() }.single()
        val bindings = defaultDavDeviceBindings()
        settle { AppScreen.offMain { bindings.get(reconnect.bindingId) }?.takeIf { it.phase == DavDevicePhase.ACTIVE } }
        assertEquals(accountKey(added), AppScreen.offMain { bindings.get(reconnect.bindingId) }!!.calendarConnectionSource().accountKey)
        assertEquals(listOf("Planung", "Telefonat"), deviceEvents())
    }
}

/** What [reviewDeviceCalendarReconnect] set up: the screens' i18n, radicale's calendar, the copy's binding, today 10:00. */
internal class CalendarReconnect(val i18n: MorgaI18n, val settings: ConnectionSettings, val url: String, val bindingId: String, val start: Long)

/**
 * From the app's start: [dav]'s calendar with the event Planung (today 10:00), its device copy
 * active, the CalDAV account removed in Settings › Calendar keeping the copy (the removal asks what
 * becomes of it), [whileDetached] run (on what it returns), the account added again and its
 * reconnect started up to its decisions.
 */
internal fun reviewDeviceCalendarReconnect(dav: TestServers.Radicale, whileDetached: CalendarReconnect.(start: Long) -> Unit): CalendarReconnect {
    val app = RuntimeEnvironment.getApplication()
    runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
    AndroidKeyStoreStandIn.install()
    Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
    AndroidStorageEnvironment.context = app
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    val url = dav.url("cal")
    val start = LocalDate.now().atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val settings = ConnectionSettings("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
        "127.0.0.1", 465, url, TestServers.USER, TestServers.PASSWORD)
    CalDavEventWriter().create(settings, url, "Planung", "Raum 1", start, start + 3_600_000L)
    val account = AccountDraft("", "", "", "", 0, "", 0, url, TestServers.USER, TestServers.PASSWORD,
        calendarCollections = listOf(CalendarCollection(url, "cal")), accountId = "radicale", category = AccountCategory.CALENDAR_ONLY)
    val bindings = defaultDavDeviceBindings()
    val device = defaultDavDeviceContainers().deviceKey!!
    val id = runBlocking {
        defaultAccountStore().save(account)
        val activation = DavDeviceCalendarActivation(bindings, device, CalendarOriginalDocuments(platformSecureTextStorage()))
        val choice = activation.prepare(DavDeviceSource(device, DavDeviceKind.CALENDAR, accountKey(account), url), DavDeviceDirection.BOTH)
        (activation.activate(choice, unknownOwnerConfirmed = true) as DavDeviceCalendarSeedResult.Complete).binding.id
    }

    startMainActivity()
    val i18n = AppScreen.offMain { MorgaI18n(defaultLanguageStore().load()) }
    click(i18n.text("settings.user_time_zone_confirm"))
    AppScreen.click(i18n.text("menu.workspaces"))
    AppScreen.click(i18n.text("menu.settings"))
    click(i18n.text("settings.tab.calendar"))
    click(i18n.text("account.remove"))
    // The removal asks what becomes of the device copy: it stays on the device.
    select(i18n.text("dav_device.keep"))
    click(app.getString(R.string.remove))
    settle { AppScreen.offMain { bindings.get(id) }?.takeIf { it.phase == DavDevicePhase.DETACHED } }
    assertEquals(emptyList<AccountDraft>(), AppScreen.offMain { defaultAccountStore().list() })
    assertEquals(listOf("Planung"), deviceEvents())
    val reconnect = CalendarReconnect(i18n, settings, url, id, start)
    reconnect.whileDetached(start)

    // The account added again offers the reconnect.
    addCalDavAccount(i18n, dav)
    click(i18n.text("dav_device.reconnect"))
    select("127.0.0.1")
    click(i18n.text("dav_device.reconnect_start"))
    click(i18n.text("dav_device.reconnect_decisions"))
    return reconnect
}
