/*
 * Robolectric tests of the app's shell, started from MainActivity: a vCard opened through an
 * ACTION_VIEW intent, the device calendar permission asked through the activity, and push
 * messaging. Before each test WorkManager is initialized with a single-thread executor.
 * runCatching swallows the failure when a second test finds it already set. Tests that touch
 * secure storage install the keystore first and then call initializeSecureStorage. The push test
 * signs in to a MorgaCloudStandIn, so the token has an account to go to.
 */
package de.teltedex.caldavmail

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidkeystore.AndroidKeyStoreStandIn
import com.google.firebase.messaging.RemoteMessage
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.AppScreen.click
import de.teltedex.caldavmail.ui.AppScreen.texts
import de.teltedex.caldavmail.ui.AppScreen.waitFor
import de.teltedex.caldavmail.ui.MorgaI18n
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.work.Configuration
import androidx.work.WorkManager
import java.util.concurrent.Executors
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A5, A6, A8 from the app's start (MainActivity). */
@RunWith(RobolectricTestRunner::class)
class ShellFromStartTest {
    /**
     * A getter, so each access returns the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @org.junit.Before
    fun work() {
        // Once per process: a second test of the class finds it initialized.
        runCatching { WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
    }

    @Test
    fun aVCardOpenedFromAnotherAppIsImportedAndTheExchangeFinishes() {
        // The keystore must be installed before initializeSecureStorage, which depends on it.
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(app)
        // The book exists before the import, and its id is used to count what arrives.
        val book = runBlocking { defaultAddressBookRepository().createMorgaBook("Privat") }
        val uri = Uri.parse("content://files/grace.vcf")
        val card = "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:grace\r\nFN:Grace Hopper\r\nN:Hopper;Grace;;;\r\nEND:VCARD\r\n"
        // Opening this URI through the content resolver now yields the one card's bytes.
        shadowOf(app.contentResolver).registerInputStream(uri, card.byteInputStream())
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/vcard")
        // The view intent is the activity's launch intent, so the app sees the vCard at its start.
        Robolectric.buildActivity(MainActivity::class.java, view).setup()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }

        click(i18n.text("contacts.exchange_import"))
        // The repository is read off the main thread until the book holds exactly one contact.
        waitFor { AppScreen.offMain { defaultAddressBookRepository().contacts(book.id) }.size == 1 }
        // The result message must report count 1 and duplicates 0.
        waitFor { i18n.text("contacts.exchange_imported", mapOf("count" to 1, "duplicates" to 0)) in texts() }
        click(i18n.text("common.close"))
        waitFor { i18n.text("contacts.exchange_import") !in texts() }
    }

    @Test
    fun theDeviceCalendarPermissionIsAskedFromTheAppAndItsAnswerReturned() = runBlocking {
        val activity = startMainActivity()
        // The app asks for notifications at its start (4102).
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val gateway = defaultDeviceCalendarGateway()
        // 4103 goes out from MainActivity; Robolectric answers it at once with what is granted,
        // and MainActivity hands that answer to the waiting gateway.
        assertFalse(gateway.requestPermission())
        assertEquals(4103, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // After granting both calendar permissions, the same call returns true.
        assertTrue(gateway.requestPermission())
    }

    @Test
    fun aPushTokenIsRegisteredWithTheCloudAndAPushShowsANotification() {
        MorgaCloudStandIn().use { cloud ->
            System.setProperty("morga.cloudApiUrl", cloud.baseUrl())
            AndroidKeyStoreStandIn.install()
            initializeSecureStorage(app)
            cloud.addAccount("push@example.org", "secret-1")
            // Login comes before the service, so the new token has an account to be registered
            // with.
            runBlocking { defaultMorgaCloudController().login("push@example.org", "secret-1") }
            val service = Robolectric.buildService(MorgaFirebaseMessagingService::class.java).create().get()

            service.onNewToken("device-token-1")
            // Registration is asynchronous; the cloud must list exactly this token for the
            // account.
            waitFor { cloud.pushTokens("push@example.org") == listOf("device-token-1") }

            service.onMessageReceived(RemoteMessage())
            // Idling the main looper runs the work that posts the notification.
            shadowOf(Looper.getMainLooper()).idle()
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
            assertEquals("morga_updates", posted.channelId)
            // savedIntent is the intent inside the notification's PendingIntent.
            val open = shadowOf(posted.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, open.component!!.className)
            assertFalse(cloud.pushTokens("push@example.org").isEmpty())
            assertTrue(open.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        }
    }
}
