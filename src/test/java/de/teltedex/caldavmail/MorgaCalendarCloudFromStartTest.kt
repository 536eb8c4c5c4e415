package de.teltedex.caldavmail

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.AndroidMorgaCloudService
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.EncryptedAccountStore
import de.teltedex.caldavmail.domain.EncryptedCalendarEventStore
import de.teltedex.caldavmail.domain.EncryptedCollectionStore
import de.teltedex.caldavmail.domain.EncryptedMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.EncryptedMorgaVaultStateStore
import de.teltedex.caldavmail.domain.EncryptedPreferencesStore
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultCalendarFileSourceId
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.domain.newCalendarRecordId
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import de.teltedex.caldavmail.ui.WindowNodes.type
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private const val DAY = 86_400_000L

/** Noon today, so the event shows in the month's agenda of today. */
private fun noonToday(): Long = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + DAY / 2

/** An "abo" account (the test's own call on the stand-in) and the app pointed at the stand-in. */
private fun aboAccount(cloud: MorgaCloudStandIn) {
    System.setProperty("morga.cloudApiUrl", cloud.baseUrl())
    cloud.addAccount("ana@example.org", "secret-1")
    cloud.setPlan("ana@example.org", "abo")
    AndroidKeyStoreStandIn.install()
    initializeSecureStorage(RuntimeEnvironment.getApplication())
}

/** Starts the app and signs in on Settings › MOrga; the "abo" plan unlocks (or creates) the vault. */
private fun signInFromStart(): MorgaI18n {
    startMainActivity()
    val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
    click(i18n.text("settings.user_time_zone_confirm"))
    AppScreen.click(i18n.text("menu.workspaces"))
    AppScreen.click(i18n.text("menu.settings"))
    click(i18n.text("settings.tab.morga"))
    click(i18n.text("settings.cloud"))
    type(i18n.text("cloud.email"), "ana@example.org")
    type(i18n.text("cloud.password"), "secret-1")
    click(i18n.text("cloud.login"))
    return i18n
}

/** Another device of the same account: its own session, vault key and calendar store, in memory. */
private class OtherDevice {
    private val storage = object : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }
    val cloud = MorgaCloudController(
        AndroidMorgaCloudService, EncryptedMorgaCloudSessionStore(storage), EncryptedAccountStore(storage),
        EncryptedPreferencesStore(storage), EncryptedMorgaVaultStateStore(storage),
    )
    val calendar = EncryptedCalendarEventStore(storage)

    suspend fun signIn() {
        cloud.initializeVault(cloud.login("ana@example.org", "secret-1"), "secret-1")
    }

    /** A cloud book of the account with one contact, sent to the cloud. */
    suspend fun sendBook(name: String, contact: String) {
        val books = AddressBookRepository(cloud.loadSavedSession()!!.userId, EncryptedCollectionStore(storage, "contacts-v1"))
        val book = books.createMorgaBook(name)
        books.save(book, null, VCardDocument("BEGIN:VCARD\r\nVERSION:4.0\r\nUID:ada\r\nFN:$contact\r\nEND:VCARD\r\n"), null)
        cloud.synchronizeAddressBooks(books, AddressBookRepository("local", EncryptedCollectionStore(storage, "local-books")))
    }

    suspend fun titles(): List<String> =
        calendar.load(setOf(defaultCalendarFileSourceId), noonToday() - DAY, noonToday() + DAY).map { it.title }
}

/**
 * Runs [call] off the main thread while the app's main looper keeps running (the app's syncs need
 * it), waiting up to two minutes for a busy machine, and gives its result.
 */
private fun <T : Any> offMain(call: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { call() }
    val end = System.currentTimeMillis() + 120_000L
    while (!job.isCompleted && System.currentTimeMillis() < end) runCatching { settle { job.takeIf { it.isCompleted } } }
    check(job.isCompleted) { texts().toString() }
    return runBlocking { job.await() }
}

/**
 * C3 with Y3 from the app's start: an event saved in the app's own MOrga calendar reaches the cloud
 * stand-in as an encrypted record, and another device of the account reads it after signing in.
 */
@RunWith(RobolectricTestRunner::class)
class MorgaCalendarEventUploadFromStartTest {
    @Test
    fun anEventOfTheMorgaCalendarReachesTheCloudEncrypted() = MorgaCloudStandIn().use { server ->
        aboAccount(server)
        val i18n = signInFromStart()
        settle { true.takeIf { texts().any { i18n.text("cloud.vault_created") in it } } }
        clickDescribed(i18n.text("common.close"))
        AppScreen.click(i18n.text("menu.workspaces"))
        click(i18n.text("nav.calendar"))
        click(i18n.text("calendar.new_event"))
        type(i18n.text("calendar.event_title"), "Abstimmung")
        click(i18n.text("common.save"))
        val ciphers = offMain {
            while (server.recordCiphers("ana@example.org", "calendar.event").isEmpty()) delay(100)
            server.recordCiphers("ana@example.org", "calendar.event")
        }
        assertEquals(1, ciphers.size)
        assertTrue("Abstimmung" !in ciphers.single())

        val other = OtherDevice()
        val titles = offMain {
            other.signIn()
            other.cloud.synchronizeCalendarEvents(other.calendar)
            other.titles()
        }
        assertEquals(listOf("Abstimmung"), titles)
    }
}

/**
 * Y3 from the app's start: another device of the account saved an event in its MOrga calendar and a
 * contact in a cloud book; the app, signed in on Settings › MOrga, has them at once (the background
 * worker never runs here).
 */
@RunWith(RobolectricTestRunner::class)
class CloudSignInPullFromStartTest {
    @Test
    fun aSecondDeviceGetsTheAccountsEventsAndBooksAfterSigningIn() = MorgaCloudStandIn().use { server ->
        aboAccount(server)
        val other = OtherDevice()
        runBlocking {
            other.signIn()
            val event = CalendarEvent(
                newCalendarRecordId(), defaultCalendarFileSourceId, "Planung", "", "", noonToday(), noonToday() + 3_600_000L,
                "", "", emptyList(), 0, origin = CalendarEventOrigin.MORGA_LOCAL,
            )
            other.calendar.upsert(defaultCalendarFileSourceId, "MOrga", event, true)
            other.cloud.synchronizeCalendarEvents(other.calendar)
            other.sendBook("Verein", "Ada Lovelace")
        }
        assertEquals(1, server.recordCiphers("ana@example.org", "calendar.event").size)

        val i18n = signInFromStart()
        offMain {
            while (defaultCalendarEventStore().load(setOf(defaultCalendarFileSourceId), noonToday() - DAY, noonToday() + DAY).none { it.title == "Planung" }) {
                delay(100)
            }
        }
        clickDescribed(i18n.text("common.close"))
        AppScreen.click(i18n.text("menu.workspaces"))
        click(i18n.text("nav.calendar"))
        settle { true.takeIf { texts().any { it.endsWith("  Planung") } } }
        // The collection sync brought the account's book with its card.
        offMain { while (defaultAddressBookRepository(defaultMorgaCloudController().loadSavedSession()!!.userId).books().isEmpty()) delay(100) }
        AppScreen.click(i18n.text("menu.workspaces"))
        click(i18n.text("nav.contacts"))
        settle { true.takeIf { "Verein" in texts() && texts().any { "Ada Lovelace" in it } } }
        Unit
    }
}
