package de.teltedex.caldavmail

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.platform.ViewRootForTest
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.openedRecordEvent
import de.teltedex.caldavmail.domain.renameOwnedTeamCalendar
import de.teltedex.caldavmail.ui.AppScreen.offMain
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
 * C8 from the app's start: an event the member (an editor) wrote to the owner's team calendar is
 * moved in the owner's week grid (its start one step later); the owner's grid and the member's
 * read both show the new time, for a team calendar and for one kept as originals (plan "abo",
 * set here, as team calendars need the vault).
 */
@RunWith(RobolectricTestRunner::class)
class TeamEventGridDragFromStartTest {
    @Test
    fun memberEventDraggedByOwnerInTheGrid() { MorgaCloudStandIn().use { server ->
        val member = teamAccountsWithMember(server)
        val noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // "Station" keeps its records as the cloud's own; "Wache", renamed once, is kept as
        // originals, so its event goes as an original file.
        val station = UUID.randomUUID().toString()
        val wache = UUID.randomUUID().toString()
        val titles = mapOf(station to "Visite", wache to "Dienst")
        runBlocking {
            val cloud = defaultMorgaCloudController()
            cloud.createTeamCalendar(station, "Station")
            cloud.createTeamCalendar(wache, "Wachraum")
            cloud.renameOwnedTeamCalendar(cloud.readTeamCalendars(listOf(wache)).single(), "Wache")
            titles.forEach { (calendar, title) ->
                cloud.shareTeamCalendarByAddress(calendar, "clara@example.org", "", TeamCalendarRole.EDITOR, null)
                val record = UUID.randomUUID().toString()
                member.writeTeamCalendarEvent(calendar, record, 0, CalendarEvent(record, "team-calendar:$calendar", title, "", "",
                    noon, noon + 3_600_000L, ZoneId.systemDefault().id, "clara@example.org", emptyList(), 0))
            }
            defaultPreferencesStore().save(defaultPreferencesStore().load().copy(selectedCalendarIds = titles.keys.map { "team-calendar:$it" }))
        }
        val activity = startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("nav.calendar"))
        click(i18n.text("calendar.one_week"))
        click(i18n.text("calendar.grid_edit"))
        val start = i18n.text("calendar.grid_edit_start")
        titles.forEach { (calendar, title) ->
            val card = settle { grid(activity)?.let { grid -> cardId(grid, title)?.let { grid to it } } }
            // In grid editing a tap on the card selects it and shows its start and end grips.
            card.first.accessibilityNodeProvider.performAction(card.second, AccessibilityNodeInfo.ACTION_CLICK, null)
            settle {
                grid(activity)?.let { grid ->
                    (1_000_000..1_000_020).firstOrNull { grid.accessibilityNodeProvider.createAccessibilityNodeInfo(it)?.contentDescription == start }
                        ?.let { grid.accessibilityNodeProvider.performAction(it, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null) }
                        ?.takeIf { it }
                }
            }
            // One step moves the start a quarter hour later; the member reads the record at that
            // time (an originals calendar's from its original file), off the main thread.
            settle {
                offMain {
                    member.readCalendarWorkspaceFeeds(listOf(calendar), listOf(calendar)).single().let { feed ->
                        feed.records.singleOrNull()?.let { feed.openedRecordEvent(it, null, feed.name, "") }
                    }?.startEpochMillis
                }.takeIf { it == noon + 900_000L }
            }
            // The owner's grid, read again, shows the card at its new start.
            settle<Int> { grid(activity)?.let { cardId(it, "$title, 12:15") } }
        }
    } }

    private fun grid(activity: MainActivity): CalendarCanvasView? {
        (views(activity.window.decorView).firstOrNull { it is ViewRootForTest } as ViewRootForTest?)?.measureAndLayoutForTest()
        return views(activity.window.decorView).filterIsInstance<CalendarCanvasView>().firstOrNull()
    }

    private fun cardId(grid: CalendarCanvasView, description: String): Int? = (1_000_000..1_000_020).firstOrNull { id ->
        grid.accessibilityNodeProvider?.createAccessibilityNodeInfo(id)?.contentDescription?.startsWith(description) == true
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
}
