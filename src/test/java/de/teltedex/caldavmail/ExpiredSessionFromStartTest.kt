package de.teltedex.caldavmail

import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.protocol.ComposeNodes
import de.teltedex.caldavmail.ui.AppScreen
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Signs in on Settings › MOrga with an access token that has already run out, as after a restart
 * past its life; later sign-ins and refreshes get the stand-in's usual 15 minutes again.
 */
private fun signInExpired(cloud: MorgaCloudStandIn, email: String, password: String): Pair<ComposeNodes, MorgaI18n> {
    System.setProperty("morga.cloudApiUrl", cloud.baseUrl())
    cloud.setAccessLifetimeMillis(0)
    val ui = ComposeNodes(startMainActivity())
    val i18n = MorgaI18n(runBlocking { defaultLanguageStore().load() })
    AppScreen.click(i18n.text("menu.workspaces"))
    AppScreen.click(i18n.text("menu.settings"))
    ui.click(i18n.text("settings.tab.morga"))
    ui.click(i18n.text("settings.cloud"))
    ui.type(i18n.text("cloud.email"), email)
    ui.type(i18n.text("cloud.password"), password)
    ui.click(i18n.text("cloud.login"))
    ui.shows(i18n.text("cloud.delete_account"))
    cloud.setAccessLifetimeMillis(15 * 60_000L)
    return ui to i18n
}

/**
 * Y1 from the app's start with an expired access token: a wrong password on account deletion is
 * named as such, and signing out still ends the session on the server (its refresh token is gone).
 */
@RunWith(RobolectricTestRunner::class)
class ExpiredSessionSignOutFromStartTest {
    @Test
    fun anExpiredSessionStillSignsOutOnTheServer() {
        MorgaCloudStandIn().use { cloud ->
            cloud.addAccount("ana@example.org", "secret-1")
            val (ui, i18n) = signInExpired(cloud, "ana@example.org", "secret-1")
            ui.click(i18n.text("cloud.delete_account"))
            WindowNodes.type(i18n.text("cloud.delete_password"), "not-the-password")
            WindowNodes.click(i18n.text("cloud.delete_confirm"))
            ui.shows(i18n.text("cloud.delete_wrong_password"))
            WindowNodes.click(i18n.text("action.cancel"))
            ui.click(i18n.text("cloud.logout"))
            ui.shows(i18n.text("cloud.local_logout"))
            assertEquals(0L, cloud.refreshTokenCount("ana@example.org"))
        }
    }
}

/**
 * Y2 from the app's start with an expired access token: an account signed in on plan "free" gets
 * "abo" (the test's own call on the stand-in) and its vault is created with "Unlock vault".
 */
@RunWith(RobolectricTestRunner::class)
class ExpiredSessionUnlockFromStartTest {
    @Test
    fun anExpiredSessionStillUnlocksTheVault() {
        MorgaCloudStandIn().use { cloud ->
            cloud.addAccount("ana@example.org", "secret-1")
            val (ui, i18n) = signInExpired(cloud, "ana@example.org", "secret-1")
            cloud.setPlan("ana@example.org", "abo")
            ui.type(i18n.text("cloud.password"), "secret-1")
            ui.click(i18n.text("cloud.vault_unlock"))
            ui.shows(i18n.text("cloud.vault_created"))
        }
    }
}
