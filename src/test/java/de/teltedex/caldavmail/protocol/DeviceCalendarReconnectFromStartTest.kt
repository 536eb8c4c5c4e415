package de.teltedex.caldavmail.protocol

import android.Manifest
import android.provider.CalendarContract.AUTHORITY
import android.provider.Settings
import androidkeystore.AndroidKeyStoreStandIn
import androidx.work.Configuration
import androidx.work.WorkManager
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AndroidStorageEnvironment
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarManagement
import de.teltedex.caldavmail.domain.DavDeviceCalendarSeedResult
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.DavDeviceSource
import de.teltedex.caldavmail.domain.DavDeviceStopAction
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
import de.teltedex.caldavmail.ui.WindowNodes.settle
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import morga.calendar.CalendarProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * D3 from the app's start: a radicale calendar's device copy, detached with its device calendar
 * kept, is reconnected from the settings' calendar tab and runs again.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceCalendarReconnectFromStartTest {
    @Test
    fun aDetachedDeviceCalendarIsReconnectedFromTheSettings() {
        val app = RuntimeEnvironment.getApplication()
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        AndroidKeyStoreStandIn.install()
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, AUTHORITY)
        AndroidStorageEnvironment.context = app
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        TestServers.Radicale("cal", "VCALENDAR").use { dav ->
            val url = dav.url("cal")
            val account = AccountDraft("alice@example.test", TestServers.USER, TestServers.PASSWORD, "127.0.0.1", 993,
                "127.0.0.1", 465, url, TestServers.USER, TestServers.PASSWORD)
            val bindings = defaultDavDeviceBindings()
            val device = defaultDavDeviceContainers().deviceKey!!
            val id = runBlocking {
                defaultAccountStore().save(account)
                val activation = DavDeviceCalendarActivation(bindings, device, CalendarOriginalDocuments(platformSecureTextStorage()))
                val choice = activation.prepare(DavDeviceSource(device, DavDeviceKind.CALENDAR, accountKey(account), url), DavDeviceDirection.BOTH)
                val binding = (activation.activate(choice, unknownOwnerConfirmed = true) as DavDeviceCalendarSeedResult.Complete).binding
                DavDeviceCalendarManagement(bindings, device).stop(binding.id, DavDeviceStopAction.KEEP)
                binding.id
            }
            assertEquals(DavDevicePhase.DETACHED, runBlocking { bindings.get(id) }?.phase)

            startMainActivity()
            val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
            click(i18n.text("settings.user_time_zone_confirm"))
            AppScreen.click(i18n.text("menu.workspaces"))
            AppScreen.click(i18n.text("menu.settings"))
            click(i18n.text("settings.tab.calendar"))
            click(i18n.text("dav_device.reconnect"))
            click(i18n.text("dav_device.reconnect_start"))
            click(i18n.text("dav_device.reconnect_finish"))
            // The read gives way while the reconnect, running on the main thread, holds the bindings.
            settle { runBlocking { withTimeoutOrNull(200) { bindings.get(id) } }?.takeIf { it.phase == DavDevicePhase.ACTIVE } }
        }
    }
}
