/*
 * Starts the main activity, confirms the time-zone prompt and follows the menu to the accounts tab
 * of the settings. There it switches the language from English to German, closes the settings and
 * opens the calendar. Each click and settle waits for the screen to catch up. The test passes once
 * the month heading and one short weekday name appear as German formatting produces them.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.startMainActivity
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A7/C2 from the app's start: switched to German in the settings, the month names its month and weekdays in German on an English device. */
@RunWith(RobolectricTestRunner::class)
class CalendarMonthLanguageFromStartTest {
    @Test
    fun theMonthFollowsTheAppsLanguage() {
        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        // The language button clicked below is labelled with the English texts, so the stored
        // language must start as English.
        check(i18n.language == MorgaLanguage.ENGLISH)
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.accounts"))
        click("${i18n.text("language.label")}: ${i18n.text("language.en")}")
        click(i18n.text("language.de"))
        val german = MorgaI18n(MorgaLanguage.GERMAN)
        // Waits until the settings label shows in German, so the German labels used next are
        // already on screen.
        settle { german.text("menu.settings").takeIf { it in texts() } }
        clickDescribed(german.text("common.close"))
        clickDescribed(german.text("menu.workspaces"))
        click(german.text("nav.calendar"))

        val month = LocalDate.now().withDayOfMonth(1)
        // Expects the full German month name followed by the year, for the first day of the
        // current month.
        settle { true.takeIf { month.format(DateTimeFormatter.ofPattern("MMMM uuuu", Locale.GERMAN)) in texts() } }
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday; if the first is a Thursday (4),
        // 3 days are subtracted, giving that week's Monday, which may fall in the previous month.
        val monday = month.minusDays(month.dayOfWeek.value - 1L)
        settle { true.takeIf { monday.format(DateTimeFormatter.ofPattern("EE", Locale.GERMAN)) in texts() } }
    }
}
