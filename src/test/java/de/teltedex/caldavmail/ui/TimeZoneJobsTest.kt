/*
 * Runs the settings flow once against the place search named by the system property: it installs
 * the in-memory key store provider, calls startAppProviders, opens the main activity on the
 * settings section, clicks through the search by visible text and then checks the stored
 * preference.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.startAppProviders
import android.content.Intent
import androidkeystore.AndroidKeyStoreStandIn
import de.teltedex.caldavmail.MainActivity
import de.teltedex.caldavmail.domain.AppSection
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.workspaceOpenAction
import kotlinx.coroutines.runBlocking
import morga.places.PlaceSearchStandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** C10: the user's time zone is set in the settings from a place found by the place search (stand-in on 127.0.0.1). */
@RunWith(RobolectricTestRunner::class)
class TimeZoneJobsTest {
    @Test
    fun aPlaceFoundBySearchSetsTheUserTimeZone() = PlaceSearchStandIn().use { places ->
        System.setProperty("morga.placeSearchUrl", places.endpoint())
        AndroidKeyStoreStandIn.install()
        startAppProviders()
        Robolectric.buildActivity(MainActivity::class.java, Intent(workspaceOpenAction(AppSection.SETTINGS))).setup()
        // Labels come from the same language store the app loads, so each click matches the text
        // the screen shows in that language.
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }

        WindowNodes.click(i18n.text("settings.user_time_zone_setup"))
        WindowNodes.click(i18n.text("places.button"))
        WindowNodes.type(i18n.text("places.query"), "Tokyo")
        WindowNodes.click(i18n.text("places.search"))
        WindowNodes.click("Tokyo, Tokyo, Japan")
        WindowNodes.click(i18n.text("settings.user_time_zone_confirm"))
        // settle returns only once the change label is on screen, and only then is the stored zone
        // read.
        WindowNodes.settle { i18n.text("settings.user_time_zone_change").takeIf { it in WindowNodes.texts() } }
        assertEquals("Asia/Tokyo", runBlocking { defaultPreferencesStore().load().userTimeZone.id })
    }
}
