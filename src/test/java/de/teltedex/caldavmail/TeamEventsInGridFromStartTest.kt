/*
 * Checks that an event written into a team calendar through the cloud controller shows up as a
 * card in the app's week grid after a start from the main activity. The event is written, and its
 * calendar made visible through the saved preferences, before the activity starts, so the grid has
 * it on first load. The UI steps then confirm the time zone, open the calendar section and switch
 * to one week. The grid draws on a canvas, so the card is looked up through the grid's
 * accessibility node provider, not through child views.
 */
package de.teltedex.caldavmail

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.ui.CalendarCanvasView
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.settle
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * C2/C8 from the app's start: an event of a shown team calendar (plan "abo", set here, as team
 * calendars need the vault) is drawn in the week grid, not only in the month.
 */
@RunWith(RobolectricTestRunner::class)
class TeamEventsInGridFromStartTest {
    @Test
    fun teamEventShowsInTheWeekGrid() { MorgaCloudStandIn().use { server ->
        teamAccountsWithMember(server)
        // Noon today in the system zone, so the event always falls in the current week; with
        // 3_600_000 ms added it ends at 13:00.
        val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        runBlocking {
            val cloud = defaultMorgaCloudController()
            val calendar = UUID.randomUUID().toString()
            cloud.createTeamCalendar(calendar, "Station")
            val record = UUID.randomUUID().toString()
            // The event's calendar id "team-calendar:<uuid>" is the same string later saved in
            // selectedCalendarIds.
            cloud.writeTeamCalendarEvent(calendar, record, 0, CalendarEvent(record, "team-calendar:$calendar", "Visite", "", "",
                noon, noon + 3_600_000L, ZoneId.systemDefault().id, "ana@example.org", emptyList(), 0))
            // Its eye in the calendar settings shows it.
            defaultPreferencesStore().save(defaultPreferencesStore().load().copy(selectedCalendarIds = listOf("team-calendar:$calendar")))
        }
        val activity = startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        // Confirms the time-zone prompt before any navigation, as the other start tests do.
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("nav.calendar"))
        click(i18n.text("calendar.one_week"))
        // The grid offers each card as an accessibility node (ids from 1_000_000).
        settle {
            (views(activity.window.decorView).firstOrNull { it is ViewRootForTest } as ViewRootForTest?)?.measureAndLayoutForTest()
            // settle repeats this block until it returns non-null; measureAndLayoutForTest forces
            // a layout pass first so the grid and its cards exist. Only ids 1_000_000 to 1_000_003
            // are probed.
            val grid = views(activity.window.decorView).filterIsInstance<CalendarCanvasView>().firstOrNull()
            (1_000_000..1_000_003).firstOrNull { id ->
                grid?.accessibilityNodeProvider?.createAccessibilityNodeInfo(id)?.contentDescription?.startsWith("Visite") == true
            }
        }
    } }

    /**
     * Depth-first, parent before children: a view that is not a ViewGroup yields a list of only
     * itself.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
