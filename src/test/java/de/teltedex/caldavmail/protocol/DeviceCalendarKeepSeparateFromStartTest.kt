package de.teltedex.caldavmail.protocol

import android.Manifest
import android.provider.CalendarContract
import android.provider.Settings
import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceContainers
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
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
 * D3 from the app's start, as DeviceCalendarReconnectFromStartTest: the device copy kept at its
 * account's removal gets an event on the phone; the account added again offers the reconnect,
 * whose review offers that event. "Keep separate" takes it off the review's list, and after the
 * finish a "Sync now" leaves it on the phone only, off radicale.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarKeepSeparateFromStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aPhoneEventKeptSeparateInTheReconnectReviewStaysOnThePhoneOnly(): Unit = TestServers.Radicale("cal", "VCALENDAR").use { dav ->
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
        select(i18n.text("dav_device.keep"))
        click(app.getString(R.string.remove))
        settle { AppScreen.offMain { bindings.get(id) }?.takeIf { it.phase == DavDevicePhase.DETACHED } }
        insertPhoneEvent("Telefonat", start + 7_200_000L, start + 9_000_000L)

        addCalDavAccount(i18n, dav)
        click(i18n.text("dav_device.reconnect"))
        select("127.0.0.1")
        click(i18n.text("dav_device.reconnect_start"))
        click(i18n.text("dav_device.reconnect_decisions"))
        click(i18n.text("dav_device.reconnect_review"))
        click(i18n.text("dav_device.reconnect_new") + ": Telefonat")
        click(i18n.text("dav_device.reconnect_keep_separate"))
        // The review's list comes back without the event.
        settle { texts().takeIf { i18n.text("dav_device.reconnect_review") in it && i18n.text("dav_device.reconnect_new") + ": Telefonat" !in it } }
        click(i18n.text("dav_device.address_mismatch_change"))
        click(i18n.text("dav_device.reconnect_finish"))
        settle { AppScreen.offMain { bindings.get(id) }?.takeIf { it.phase == DavDevicePhase.ACTIVE } }

        // The Sync now's pull follows its push: the server's new event on the phone says the push is done.
        CalDavEventWriter().create(settings, url, "Rückruf", "", start + 14_400_000L, start + 16_200_000L)
        click(i18n.text("dav_device.sync_now"))
        settle { true.takeIf { "Rückruf" in deviceEvents() } }
        assertEquals(listOf("Planung", "Rückruf"),
            CalDavEventReader().load(settings, url, start - 86_400_000L, start + 86_400_000L).map { it.title }.sorted())
        assertEquals(listOf("Planung", "Rückruf", "Telefonat"), deviceEvents().sorted())
    }

    /** The provider's event titles, deleted ones left out. */
    private fun deviceEvents(): List<String> = app.contentResolver.query(
        CalendarContract.Events.CONTENT_URI, arrayOf(CalendarContract.Events.TITLE), "deleted=0", null, null,
    )!!.use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    /** Taps the radio button that comes just before [label]. */
    private fun select(label: String) = settle {
        val all = nodes()
        val at = all.indexOfLast { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        all.take(at.coerceAtLeast(0)).lastOrNull { SemanticsProperties.Selected in it.config }
    }.config[SemanticsActions.OnClick].action!!()
}
