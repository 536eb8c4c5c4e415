package de.teltedex.caldavmail

import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.ui.MorgaI18n
import de.teltedex.caldavmail.ui.WindowNodes.click
import de.teltedex.caldavmail.ui.WindowNodes.clickDescribed
import de.teltedex.caldavmail.ui.WindowNodes.nodes
import de.teltedex.caldavmail.ui.WindowNodes.settle
import de.teltedex.caldavmail.ui.WindowNodes.texts
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import morga.cloud.MorgaCloudStandIn
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Y5 from the app's start: in a team calendar's sharing dialog (Settings → Calendar) the owner
 * changes a member's role, removes the member and renews the calendar's keys; the member reads the
 * new role, then no longer the calendar (plan "abo" set here, as team calendars need the vault).
 */
@RunWith(RobolectricTestRunner::class)
class TeamMemberFromStartTest {
    @Test
    fun memberRoleChangedThenRemovedWithNewKeys() = MorgaCloudStandIn().use { server ->
        val member = teamAccountsWithMember(server)
        runBlocking {
            val app = defaultMorgaCloudController()
            app.createTeamCalendar("team-1", "Station")
            app.shareTeamCalendarByAddress("team-1", "clara@example.org", "", TeamCalendarRole.DETAILS, null)
        }
        startMainActivity()
        val i18n = runBlocking { MorgaI18n(defaultLanguageStore().load()) }
        click(i18n.text("settings.user_time_zone_confirm"))
        clickDescribed(i18n.text("menu.workspaces"))
        click(i18n.text("menu.settings"))
        click(i18n.text("settings.tab.calendar"))
        settle { nodes().lastOrNull { SemanticsActions.ScrollToIndex in it.config }?.config?.get(SemanticsActions.ScrollToIndex)?.action?.invoke(3); true.takeIf { i18n.text("team_calendar.refresh_calendars") in texts() } }
        clickDescribed(i18n.text("team_calendar.sharing_title", mapOf("name" to "Station")))
        settle { true.takeIf { "clara" in texts() } }
        // The dialog's last "editor" choice is the one for a new address; the member's row comes before it.
        val editor = i18n.text("team_calendar.role_editor")
        settle {
            nodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == editor } }
                .mapNotNull { node -> generateSequence(node) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }
                .filter { SemanticsProperties.Disabled !in it.config }.dropLast(1).lastOrNull()
        }.config[SemanticsActions.OnClick].action!!()
        settle { memberRead { member.readTeamCalendars(listOf("team-1"), listOf("team-1")).single().role }.takeIf { it == "editor" } }
        click(i18n.text("team_calendar.remove_member"))
        click(i18n.text("team_calendar.rotate_keys"))
        settle { true.takeIf { i18n.text("team_calendar.rotate_keys") !in texts() && "clara" !in texts() } }
        assertTrue(memberRead { member.readTeamCalendars() }.isEmpty())
    }

    /** Runs off the main thread, which keeps running the app: its coroutines share the cloud session lock. */
    private fun <T : Any> memberRead(read: suspend () -> T): T =
        CompletableFuture.supplyAsync { runBlocking { read() } }.let { future -> settle { future.getNow(null) } }
}
