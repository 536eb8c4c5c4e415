package de.teltedex.caldavmail

import androidkeystore.AndroidKeyStoreStandIn
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import de.teltedex.caldavmail.domain.AndroidMorgaCloudService
import de.teltedex.caldavmail.domain.EncryptedAccountStore
import de.teltedex.caldavmail.domain.EncryptedMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.EncryptedMorgaVaultStateStore
import de.teltedex.caldavmail.domain.EncryptedPreferencesStore
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.VaultPreference
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Y2 from the app's start: this device (the app) and another one changed the same setting of the
 * vault; at start the app's vault sync asks which wins, and the device's choice reaches the other.
 * A setting then switched to "on this device only" in Settings › Calendar keeps its value when the
 * vault brings the other's on the next sync, while the other settings still come.
 */
@RunWith(RobolectricTestRunner::class)
class VaultConflictFromStartTest {
    @Test
    fun theDevicesValueWinsWhenChosenAndALocalOneStays() = MorgaCloudStandIn().use { server ->
        System.setProperty("morga.cloudApiUrl", server.baseUrl())
        server.addAccount("ana@example.org", "secret-1")
        server.setPlan("ana@example.org", "abo")
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        val app = defaultMorgaCloudController()
        // The second device keeps its session, account, preferences and vault state in its own
        // MemoryStorage, sharing only the cloud account with the app.
        val other = MemoryStorage().let {
            MorgaCloudController(
                AndroidMorgaCloudService, EncryptedMorgaCloudSessionStore(it), EncryptedAccountStore(it),
                EncryptedPreferencesStore(it), EncryptedMorgaVaultStateStore(it),
            )
        }
        // Order matters: the other device syncs 100 to the vault, then the app writes 110 locally
        // without syncing, so both sides have changed the same setting.
        runBlocking {
            app.initializeVault(app.login("ana@example.org", "secret-1"), "secret-1")
            val session = other.login("ana@example.org", "secret-1")
            other.initializeVault(session, "secret-1")
            other.preferencesStore.save(other.preferencesStore.load().copy(mailRowHeightDp = 100))
            other.synchronizeVault(session)
            app.preferencesStore.save(app.preferencesStore.load().copy(mailRowHeightDp = 110))
        }
        startMainActivity()
        val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
        // The only choice clicked at start; after it, the app's 110 is expected on the other
        // device.
        WindowNodes.click(i18n.text("settings.time_zone_use_mine"))
        // The other device syncs off the main thread: the app's sync keeps the vault lock until its
        // main-thread steps have run.
        val pulled = CoroutineScope(Dispatchers.IO).async {
            // Repeats the other device's sync every 100 ms until one reports a pull; syncs that
            // end with another message key are tried again.
            while (other.synchronizeVault(other.loadSavedSession()!!).messageKey != "cloud.vault_pulled") delay(100)
        }
        // settle keeps the main thread running the app until the job completes; await then
        // rethrows any failure it ended with.
        WindowNodes.settle { pulled.takeIf { it.isCompleted } }
        runBlocking { pulled.await() }
        assertEquals(110, runBlocking { other.preferencesStore.load().mailRowHeightDp })

        // Captured before the device-only switch, to compare after the next sync.
        val shown = AppScreen.offMain { app.preferencesStore.load().selectedCalendarIds }
        AppScreen.click(i18n.text("menu.workspaces"))
        WindowNodes.click(i18n.text("menu.settings"))
        WindowNodes.click(i18n.text("settings.tab.calendar"))
        clickAfter(i18n.text(VaultPreference.VISIBLE_CALENDARS.labelKey), i18n.text("cloud.vault_device_only"))
        AppScreen.offMain {
            // Waits until the device-only choice is stored locally; only then does the other
            // device write its calendar list.
            while (app.localVaultPreferences()?.contains(VaultPreference.VISIBLE_CALENDARS) != true) delay(100)
            other.preferencesStore.save(other.preferencesStore.load().copy(mailRowHeightDp = 120, selectedCalendarIds = listOf("elsewhere")))
            // A sync that throws is retried every 100 ms until one succeeds.
            while (runCatching { other.synchronizeVault(other.loadSavedSession()!!) }.isFailure) delay(100)
        }
        WindowNodes.click(i18n.text("settings.tab.morga"))
        WindowNodes.click(i18n.text("settings.cloud"))
        WindowNodes.click(i18n.text("cloud.vault_sync"))
        // The 120 arriving shows the manual sync ran, so the calendar list is compared only after
        // it.
        AppScreen.offMain { while (app.preferencesStore.load().mailRowHeightDp != 120) delay(100) }
        assertEquals(shown, AppScreen.offMain { app.preferencesStore.load().selectedCalendarIds })
    }

    /** Clicks the first control described as [description] after the text [label]. */
    private fun clickAfter(label: String, description: String) = WindowNodes.settle {
        val nodes = WindowNodes.nodes()
        // indexOfFirst gives -1 when the label is absent.
        val from = nodes.indexOfFirst { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        // Only nodes after the label are searched; with from = -1, takeIf returns null, so settle
        // keeps waiting instead of searching from the top.
        nodes.drop(from + 1).firstOrNull { node ->
            description in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() && SemanticsActions.OnClick in node.config
        }.takeIf { from >= 0 }
    }.config[SemanticsActions.OnClick].action!!()

    /**
     * In-memory SecureTextStorage for the other device; reading a name never written gives null.
     */
    private class MemoryStorage : SecureTextStorage {
        private val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }
}
