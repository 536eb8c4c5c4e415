/*
 * Keeps a periodically refreshed read state of team calendar feeds for a Compose screen. Prefixed
 * favorite and selected ids, minus owner individual ones, are stripped to bare ids and read
 * through the controller inside a LaunchedEffect. A generation counter restarts that effect on
 * demand, and a shared flow records the last generation that published, so callers can suspend
 * until their refresh lands.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarGridCommit
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

@Composable
internal fun rememberTeamCalendarWorkspace(
    controller: MorgaCloudController,
    active: Boolean,
    favorites: List<String>,
    selected: List<String>,
    intervalMillis: Long?,
): TeamCalendarWorkspace {
    // Example: "team-calendar:sales" becomes "sales", "team-calendar:owner:x:individual" is
    // dropped, and duplicates across both lists collapse.
    val ids = (favorites + selected)
        .distinct()
        .filter { it.startsWith("team-calendar:") }
        .filterNot { it.startsWith("team-calendar:owner:") && it.endsWith(":individual") }
        .map { it.removePrefix("team-calendar:") }
    val selectedIds = selected
        .distinct()
        .filter { it.startsWith("team-calendar:") }
        .filterNot { it.startsWith("team-calendar:owner:") && it.endsWith(":individual") }
        .map { it.removePrefix("team-calendar:") }
    val sessionRevision by morgaCloudSessionChanges.collectAsState()
    // Any change of inputs or session revision resets to an empty read state, so calendars from an
    // earlier id set are not kept.
    var state by remember(active, ids, selectedIds, sessionRevision) {
        mutableStateOf(TeamCalendarReadState())
    }
    var refreshGeneration by remember { mutableStateOf(0) }
    // Starting at -1 means no waiting request, whose generation is at least 1, is satisfied before
    // a publish.
    val completedRefresh = remember { MutableStateFlow(-1) }
    val generation = refreshGeneration
    LaunchedEffect(active, ids, selectedIds, intervalMillis, generation, sessionRevision) {
        if (!active) {
            // Marks the generation complete without reading.
            completedRefresh.value = generation
            return@LaunchedEffect
        }
        while (true) {
            val result = try {
                TeamCalendarReadState(
                    calendars = controller.readCalendarWorkspaceFeeds(ids, selectedIds),
                    loaded = true,
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                TeamCalendarReadState(
                    error = safeUiError(failure).takeIf { ids.isNotEmpty() },
                )
            }
            ensureActive()
            // A newer refresh has been requested; its effect publishes the result instead.
            if (generation != refreshGeneration) return@LaunchedEffect
            state = result
            completedRefresh.value = generation
            if (ids.isEmpty() && result.loaded) break
            // A null interval makes this a single read.
            delay(intervalMillis ?: break)
        }
    }
    return TeamCalendarWorkspace(
        state,
        { refreshGeneration += 1 },
        {
            if (active && ids.isNotEmpty()) {
                refreshGeneration += 1
                val requested = refreshGeneration
                // Suspends until the effect for this generation or a newer one has published its result.
                completedRefresh.first { it >= requested }
            }
        },
        { commit ->
            state = state.applyingGridCommit(commit)
            // The commit shows locally at once; the refresh then re-reads feeds from the
            // controller.
            refreshGeneration += 1
        },
    )
}
