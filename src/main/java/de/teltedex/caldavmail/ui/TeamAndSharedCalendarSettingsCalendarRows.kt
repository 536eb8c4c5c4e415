/*
 * Builds one settings entry per team calendar, in name order. Every row gets the page's shared
 * mutable states and callbacks, so a change from any row updates state that every other row reads.
 * Each row also gets its own ownership flag, owner group, colour key and favourite flag.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import kotlinx.coroutines.CoroutineScope

/**
 * The team calendars' rows below their creation: each with its own name and rename, share
 * button and members where owned, and its eye, star and colour. Sorted by name, so a created
 * calendar takes its place at once.
 */
@Composable
internal fun TeamAndSharedCalendarSettingsCalendarRows(
    visible: List<String>,
    favorites: List<String>,
    calendars: MutableState<List<TeamCalendarFeed>?>,
    onGroupVisibility: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
    busy: MutableState<Boolean>,
    publicationRevision: Int,
    controller: MorgaCloudController,
    sharingCalendar: MutableState<TeamCalendarFeed?>,
    onVisibility: (String, Boolean) -> Unit,
    onFavorite: (String, Boolean) -> Unit,
    colorTargetId: MutableState<String?>,
    favoriteNames: Map<String, String>,
    renamingCalendarId: MutableState<String?>,
    error: MutableState<String?>,
    nameScope: CoroutineScope,
    sharingRevision: MutableState<Int>,
    teamCalendars: List<TeamCalendarFeed>,
) {
    // No notice appears while calendars.value is null. The empty notice shows only once a list has
    // been set and the given teamCalendars is empty.
    if (teamCalendars.isEmpty() && calendars.value != null) Text(tr("team_calendar.no_available"))
    // The sort ignores case, so "alpha", "Beta", "gamma" keep that order. sortedBy is stable, so
    // calendars with the same lower-cased name keep their input order.
    teamCalendars.sortedBy { it.name.lowercase() }.forEach { calendar ->
        val owner = calendar.ownerVisibilityId
        CalendarSettingsEntry {
            // A row counts as owned only when role equals "owner". Its group is every team
            // calendar with the same non-null ownerVisibilityId, itself included, so with owners
            // A, A, B each A row gets both A calendars. A calendar without an owner id gets an
            // empty group. The colour and favourite state are keyed by sourceId.
            CalendarRowContent(
                owned = calendar.role == "owner",
                calendar = calendar,
                label = teamCalendarName(calendar),
                publication = false,
                publicationRevision = publicationRevision,
                showDisplayOptions = true,
                owner = owner,
                colorId = calendar.sourceId,
                shown = calendar.isVisible(visible),
                setVisibility = onVisibility,
                setGroupVisibility = onGroupVisibility,
                group = teamCalendars.filter { owner != null && it.ownerVisibilityId == owner },
                calendars = calendars,
                favorite = calendar.sourceId in favorites,
                onFavorite = onFavorite,
                favoriteNames = favoriteNames,
                colorTargetId = colorTargetId,
                controller = controller,
                sharingCalendar = sharingCalendar,
                renamingCalendarId = renamingCalendarId,
                error = error,
                busy = busy,
                sharingRevision = sharingRevision,
                nameScope = nameScope,
            )
        }
    }
}
