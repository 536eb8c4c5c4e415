/*
 * Robolectric tests that start MainActivity, open its settings and check what the settings do.
 * openSettings starts the activity, builds MorgaI18n from the stored language, and clicks through
 * the menu to one tab by its localized label. The diagnostics test reads the diagnostic service's
 * status and follows the shared report from the chooser intent to a file in the cache. The two
 * admin tests point the morga.cloudApiUrl system property at a MorgaCloudStandIn before opening
 * the settings, seed accounts and roles there, then check the cloud's state after the UI saves.
 */
package de.teltedex.caldavmail

import android.content.Intent
import android.net.Uri
import de.teltedex.caldavmail.domain.AndroidMorgaCloudService
import de.teltedex.caldavmail.domain.EncryptedAccountStore
import de.teltedex.caldavmail.domain.EncryptedMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.EncryptedMorgaVaultStateStore
import de.teltedex.caldavmail.domain.EncryptedPreferencesStore
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.protocol.ComposeNodes
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes
import java.io.File
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opens the settings from the app's start (MainActivity) at [tab]. */
private fun openSettings(tab: String): Pair<ComposeNodes, MorgaI18n> {
    // startMainActivity installs the keystore, creates the startup provider, runs the activity to
    // resumed and idles the main looper, so the menu is ready for clicks.
    val ui = ComposeNodes(startMainActivity())
    // Labels come from the language the app has stored, so each click matches the text the screen
    // actually shows.
    val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
    AppScreen.click(i18n.text("menu.workspaces"))
    AppScreen.click(i18n.text("menu.settings"))
    // The tab argument completes the key: "morga" gives "settings.tab.morga".
    ui.click(i18n.text("settings.tab.$tab"))
    return ui to i18n
}

/** A9 from the settings' MOrga tab: 24-hour extended diagnostics, then the report (naming the app's version) shared. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsFromStartTest {
    @Test
    fun extendedDiagnosticsRunFor24HoursAndTheReportIsSharedThroughTheFileProvider() {
        val (ui, i18n) = openSettings("morga")
        ui.click(i18n.text("diagnostics.title"))
        ui.click(i18n.text("diagnostics.extended_on"))
        ui.shows(i18n.text("diagnostics.extended_enabled"))
        // Read from the service itself, not the screen, so this checks that the click stored the
        // setting.
        val status = runBlocking { defaultDiagnosticService().status() }
        assertTrue(status.extendedEnabled)
        // The window is 82_800_000..86_400_000 ms; the hour of slack covers time spent between
        // enabling and this check. A value of 24 h minus 2 s passes.
        assertTrue(status.extendedUntilEpochMillis - System.currentTimeMillis() in 23 * 3_600_000L..24 * 3_600_000L)

        ui.click(i18n.text("diagnostics.share"))
        val app = RuntimeEnvironment.getApplication()
        var chooser: Intent? = null
        // Polled until a chooser appears; each poll drains the started activities, and "chooser
        // ?:" keeps one found earlier, as nextStartedActivity removes what it returns.
        ui.settle {
            chooser = chooser ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        // The chooser wraps the send intent, and the send intent carries the report's URI as its
        // stream.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val report = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // With package "x.y", the authority must be "x.y.fileprovider".
        assertEquals("${app.packageName}.fileprovider", report.authority)
        // The report names the app's version: the build's, in the manifest's versionName.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        assertNotNull(version)
        // The URI's path is resolved under the app's cache directory, and one whole line must
        // equal "App: MOrga " plus the versionName.
        assertTrue(File(app.cacheDir, report.path!!).readLines().contains("App: MOrga $version"))
    }
}

/** Y6 from the settings' admin tab: an admin (the test's own call) saves a new translation in the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdminTranslationFromStartTest {
    @Test
    fun adminSavesANewTranslation() {
        // use closes the server when the block ends, even if an assertion fails.
        MorgaCloudStandIn().use { cloud ->
            System.setProperty("morga.cloudApiUrl", cloud.baseUrl())
            cloud.addAccount("ana@example.org", "secret-1")
            // The role is set in the cloud before login, so the admin tab is there once Ana signs
            // in.
            cloud.setRole("ana@example.org", "admin")
            val (ui, i18n) = openSettings("morga")
            ui.click(i18n.text("settings.cloud"))
            ui.type(i18n.text("cloud.email"), "ana@example.org")
            ui.type(i18n.text("cloud.password"), "secret-1")
            ui.click(i18n.text("cloud.login"))
            ui.click(i18n.text("settings.tab.admin"))
            ui.click(i18n.text("admin.translation.title"))
            ui.click(i18n.text("admin.translation.add"))
            ui.type(i18n.text("admin.translation.new_key"), "mail.greeting")
            ui.type(i18n.text("admin.translation.value"), "Hallo")
            // A new key needs every bundled language's text before it may be saved.
            ui.click("Deutsch")
            // The language choice is clicked through WindowNodes, not the activity's ComposeNodes.
            WindowNodes.click("English")
            ui.type(i18n.text("admin.translation.value"), "Hello")
            ui.click(i18n.text("admin.translation.save"))
            ui.shows(i18n.text("admin.translation.saved"))
            // Only the English text is asserted, read back from the cloud under language "en".
            assertEquals("Hello", cloud.translation("en", "mail.greeting"))
        }
    }
}

/**
 * Y6 from the settings' admin tab: an admin (the test's own call) gives another account the Plus
 * plan; the cloud stand-in keeps it and that user's app reads it with its membership.
 */
@RunWith(RobolectricTestRunner::class)
class AdminPlanFromStartTest {
    @Test
    fun adminChangesAnotherAccountsPlan() {
        MorgaCloudStandIn().use { cloud ->
            System.setProperty("morga.cloudApiUrl", cloud.baseUrl())
            cloud.addAccount("ana@example.org", "secret-1")
            cloud.addAccount("clara@example.org", "secret-2")
            cloud.setRole("ana@example.org", "admin")
            // Clara's storage is an in-memory map; an unknown name reads as null.
            val storage = object : SecureTextStorage {
                val values = mutableMapOf<String, String>()
                override suspend fun read(name: String) = values[name]
                override suspend fun write(name: String, value: String) { values[name] = value }
                override suspend fun delete(name: String) { values.remove(name) }
            }
            // Clara's controller shares AndroidMorgaCloudService with the app but has its own
            // stores, so her session stays apart from Ana's.
            val clara = MorgaCloudController(
                AndroidMorgaCloudService, EncryptedMorgaCloudSessionStore(storage), EncryptedAccountStore(storage),
                EncryptedPreferencesStore(storage), EncryptedMorgaVaultStateStore(storage),
            )
            val (ui, i18n) = openSettings("morga")
            // Clara signs in first and starts on "free", so the later "plus" can only come from
            // the admin's change.
            assertEquals("free", runBlocking { clara.login("clara@example.org", "secret-2") }.accountPlan)
            ui.click(i18n.text("settings.cloud"))
            ui.type(i18n.text("cloud.email"), "ana@example.org")
            ui.type(i18n.text("cloud.password"), "secret-1")
            ui.click(i18n.text("cloud.login"))
            ui.click(i18n.text("settings.tab.admin"))
            // The admin page's "Accounts" comes after the tab of that name.
            WindowNodes.click(i18n.text("admin.translation.accounts"))
            // Accounts show as "name · address"; Ana's entry opens the choice, and Clara is picked
            // from the window.
            ui.click("ana · ana@example.org")
            WindowNodes.click("clara · clara@example.org")
            ui.click(i18n.text("access.free"))
            WindowNodes.click(i18n.text("access.plus"))
            ui.click(i18n.text("common.save"))
            ui.shows(i18n.text("admin.access_saved"))
            assertEquals("plus", cloud.plan("clara@example.org"))
            // The refreshed membership returns the new plan, and the saved session afterwards
            // holds it too.
            assertEquals("plus", runBlocking { clara.refreshAccountMembership() }?.plan)
            assertEquals("plus", runBlocking { clara.loadSavedSession() }?.accountPlan)
        }
    }
}
