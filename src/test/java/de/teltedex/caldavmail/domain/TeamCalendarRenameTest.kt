package de.teltedex.caldavmail.domain

import androidkeystore.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * C8 rule: a team calendar is renamed against the name the owner was shown, so a rename from a
 * page that still shows the old name fails and the cloud keeps the newer one.
 */
@RunWith(RobolectricTestRunner::class)
class TeamCalendarRenameTest {
    @Test
    fun renameOfAnOutdatedNameIsRefused() = MorgaCloudStandIn().use { server ->
        System.setProperty("morga.cloudApiUrl", server.baseUrl())
        server.addAccount("ana@example.org", "secret-1")
        server.setPlan("ana@example.org", "abo")
        AndroidKeyStoreStandIn.install()
        initializeSecureStorage(RuntimeEnvironment.getApplication())
        runBlocking {
            val cloud = defaultMorgaCloudController()
            cloud.initializeVault(cloud.login("ana@example.org", "secret-1"), "secret-1")
            cloud.createTeamCalendar(newCalendarRecordId(), "Station")
            val shown = cloud.readTeamCalendars().single()
            assertEquals("Wache", cloud.renameOwnedTeamCalendar(shown, " Wache ").name)
            assertTrue(runCatching { cloud.renameOwnedTeamCalendar(shown, "Lager") }.exceptionOrNull() is IllegalStateException)
            assertEquals("Wache", cloud.readTeamCalendars().single().name)
        }
    }
}
