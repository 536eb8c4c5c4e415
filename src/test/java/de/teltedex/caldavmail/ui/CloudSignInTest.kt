/*
 * Starts a local cloud server with one account on the abo plan and points the app's cloud URL at
 * it. It opens the app's root directly on the settings and drives the MOrga tab through
 * ComposeNodes: a wrong password must show the 401 error, and the right one must show that the
 * vault was created. The saved session must then carry the server's plan. Logging out must show
 * the local logout message and leave no saved session.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.startAppProviders
import androidkeystore.AndroidKeyStoreStandIn
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.initializeSecureStorage
import de.teltedex.caldavmail.protocol.ComposeNodes
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Y1/Y2 from the app's root: on the settings' MOrga tab a wrong password is refused, the right one
 * signs in and, with the abo plan the test's own call set, creates the vault; then sign-out.
 */
@RunWith(RobolectricTestRunner::class)
class CloudSignInTest {
    /**
     * Created with the test instance and closed after each test by stop.
     */
    private val server = MorgaCloudStandIn()

    @After
    fun stop() = server.close()

    @Test
    fun signInOnTheMorgaTabCreatesTheVaultAndSignsOut() {
        // Set before the app's providers start and before any sign-in, so the cloud requests of
        // this test go to the local server.
        System.setProperty("morga.cloudApiUrl", server.baseUrl())
        AndroidKeyStoreStandIn.install()
        startAppProviders()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        initializeSecureStorage(activity)
        server.addAccount("ana@example.org", "secret-1")
        server.setPlan("ana@example.org", "abo")
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        // The request opens the root on SETTINGS at once, so no menu navigation is needed.
        activity.setContent { CalDavMailApp(WorkspaceOpenRequest(section = AppSection.SETTINGS, sequence = 1), null, {}) }
        val ui = ComposeNodes(activity)
        ui.click(i18n.text("settings.tab.morga"))
        ui.click(i18n.text("settings.cloud"))
        ui.type(i18n.text("cloud.email"), "ana@example.org")
        ui.type(i18n.text("cloud.password"), "wrong")
        ui.click(i18n.text("cloud.login"))
        // The expected error text is a fixed German string with the server's 401 status, not a
        // catalogue text.
        ui.shows("MOrga-Cloud-Fehler 401")

        // The password field is typed again; the e-mail entered above is kept for the second
        // attempt.
        ui.type(i18n.text("cloud.password"), "secret-1")
        ui.click(i18n.text("cloud.login"))
        ui.shows(i18n.text("cloud.vault_created"))
        // The plan in the saved session comes from the server's setPlan above.
        assertEquals("abo", runBlocking { defaultMorgaCloudController().loadSavedSession() }?.accountPlan)

        ui.click(i18n.text("cloud.logout"))
        ui.shows(i18n.text("cloud.local_logout"))
        // After logout the controller finds no saved session at all.
        assertNull(runBlocking { defaultMorgaCloudController().loadSavedSession() })
    }
}
