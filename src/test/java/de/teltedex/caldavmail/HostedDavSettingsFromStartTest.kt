package de.teltedex.caldavmail

import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.type
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Y4 from the app's start, on Settings › MOrga › DAV access: the cloud book is read in, served
 * over DAV, a login for it is created on the page, and a plain HTTP client with the user name,
 * password and address the page shows reads the book's card (served still after the collections are
 * updated again); the login revoked on the page is refused.
 */
@RunWith(RobolectricTestRunner::class)
class HostedDavSettingsFromStartTest {
    @Test
    fun aLoginCreatedOnThePageReadsTheServedBook() = MorgaCloudStandIn().use { server ->
        System.setProperty("morga.cloudApiUrl", server.baseUrl())
        server.addAccount("page@example.org", "secret-5")
        server.setPlan("page@example.org", "abo")
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val cloud = defaultMorgaCloudController()
        val session = runBlocking { cloud.login("page@example.org", "secret-5").also { cloud.initializeVault(it, "secret-5") } }
        val books = defaultAddressBookRepository(session.userId)
        val anna = runBlocking {
            val book = books.createMorgaBook("Praxis")
            books.save(book, null, VCardDocument("BEGIN:VCARD\r\nVERSION:4.0\r\nUID:anna\r\nFN:Anna\r\nEND:VCARD\r\n"), null)
        }
        startMainActivity()
        val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        tap(i18n.text("settings.tab.morga"))
        tap(i18n.text("hosted_dav.title"))
        tap(i18n.text("hosted_dav.update_collections"))
        tap(i18n.text("hosted_dav.serve"))
        tap(i18n.text("button.save"))
        AppScreen.waitFor { AppScreen.texts().any { it.endsWith(" · " + i18n.text("hosted_dav.served")) } }
        // Updated again (the cloud takes the full inventory), the book stays served.
        val generation = AppScreen.offMain { cloud.service.ownedInventory(session).generation }
        tap(i18n.text("hosted_dav.update_collections"))
        val inventory = settle { AppScreen.offMain { cloud.service.ownedInventory(session) }.takeIf { it.generation > generation } }
        assertTrue(inventory.collections.single { it.kind == "addressbook" }.davEnabled)
        tap(i18n.text("hosted_dav.new_login"))
        AppScreen.waitFor { i18n.text("hosted_dav.login_label") in AppScreen.texts() }
        type(i18n.text("hosted_dav.login_label"), "Thunderbird")
        tap("Praxis")
        tap(i18n.text("hosted_dav.create_login"))
        val username = shown(i18n.text("hosted_dav.username", mapOf("username" to "")))
        val password = shown(i18n.text("hosted_dav.password", mapOf("password" to "")))
        val url = "http://127.0.0.1:" + shown("http://127.0.0.1:")
        val basic = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
        assertTrue(dav("$url${anna.id}.vcf", basic).second.contains("FN:Anna"))

        tap(i18n.text("hosted_dav.revoke"))
        tap(i18n.text("hosted_dav.revoke"))
        AppScreen.waitFor { i18n.text("hosted_dav.revoke") !in AppScreen.texts() }
        assertEquals(401, dav("$url${anna.id}.vcf", basic).first)
    }

    /** The rest of the text the page shows after [prefix], once it shows. */
    private fun shown(prefix: String): String {
        AppScreen.waitFor { AppScreen.texts().any { it.startsWith(prefix) } }
        return AppScreen.texts().first { it.startsWith(prefix) }.removePrefix(prefix)
    }

    /** A plain HTTP client's GET with the login. */
    private fun dav(url: String, basic: String): Pair<Int, String> = (URL(url).openConnection() as HttpURLConnection).run {
        setRequestProperty("Authorization", basic)
        responseCode to (if (responseCode == 200) inputStream.use { String(it.readBytes()) } else "")
    }
}

/**
 * Y4 on Settings › MOrga › DAV access of a device whose vault is locked (signed out and in again):
 * DAV unlocks with the account password through a served book, and only once one is served.
 */
@RunWith(RobolectricTestRunner::class)
class HostedDavUnlockFromStartTest {
    @Test
    fun aLockedDeviceUnlocksThroughTheServedBook() = MorgaCloudStandIn().use { server ->
        System.setProperty("morga.cloudApiUrl", server.baseUrl())
        server.addAccount("lock@example.org", "secret-6")
        server.setPlan("lock@example.org", "abo")
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val cloud = defaultMorgaCloudController()
        // The book is in the cloud's inventory; signed out and in again, the vault is locked here.
        val session = runBlocking {
            val first = cloud.login("lock@example.org", "secret-6").also { cloud.initializeVault(it, "secret-6") }
            val books = defaultAddressBookRepository(first.userId)
            books.createMorgaBook("Praxis")
            cloud.synchronizeAddressBooks(books)
            cloud.prepareOwnedInventory(defaultCalendarEventStore(), books)
            cloud.clearLocalSession()
            cloud.login("lock@example.org", "secret-6")
        }
        startMainActivity()
        val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        tap(i18n.text("settings.tab.morga"))
        tap(i18n.text("hosted_dav.title"))
        AppScreen.waitFor { i18n.text("hosted_dav.locked") in AppScreen.texts() }
        type(i18n.text("cloud.password"), "secret-6")
        // With nothing served there is no collection to unlock through.
        tap(i18n.text("hosted_dav.serve"))
        AppScreen.waitFor { i18n.text("hosted_dav.serve_title") in AppScreen.texts() }
        assertNull(AppScreen.clickable(i18n.text("hosted_dav.unlock")))
        tap(i18n.text("button.save"))
        AppScreen.waitFor { AppScreen.texts().any { it.endsWith(" · " + i18n.text("hosted_dav.served")) } }
        AppScreen.click(i18n.text("hosted_dav.unlock"))
        AppScreen.waitFor { i18n.text("hosted_dav.locked") !in AppScreen.texts() }
        assertTrue(AppScreen.offMain { cloud.isVaultUnlocked(session) })
    }
}

/** Taps [label] once the settings list shows it (the list places new rows only when laid out). */
private fun tap(label: String) {
    AppScreen.waitFor { label in AppScreen.texts() }
    click(label)
}
