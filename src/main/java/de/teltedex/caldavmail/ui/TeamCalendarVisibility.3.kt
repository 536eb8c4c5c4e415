/*
 * Renders the team calendar list as Compose rows. CalendarRows sorts the feeds by lowercase name,
 * groups them by ownerVisibilityId, and draws a header with a group-wide visibility toggle for
 * each non-null owner. It then draws one settings entry per calendar, whose contents come from
 * calendarRowContent. Shared state arrives as MutableState holders owned by the caller: the rows
 * write sharingCalendar, colorTargetId and error, and read busy to disable their controls. User
 * choices leave through the onVisibility, onFavorite and onGroupVisibility callbacks.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun CalendarRows(
    visible: List<String>,
    favorites: List<String>,
    calendars: MutableState<List<TeamCalendarFeed>?>,
    onGroupVisibility: (
        List<TeamCalendarFeed>,
        TeamCalendarFeed?,
        List<TeamCalendarFeed>,
    ) -> Unit,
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
    entries: List<TeamCalendarFeed>,
) {
    // The empty message needs calendars to be non-null, so while that list has not been loaded
    // nothing is shown instead of a misleading "none available".
    if (entries.isEmpty() && calendars.value != null) {
        Text(tr("team_calendar.no_available"))
    }
    // Sorting before groupBy matters because groupBy keeps encounter order. Calendars stay
    // alphabetical inside each group, and groups appear in the order of their first member. For
    // example, Alpha(owner B), beta(A), gamma(A) yields group B [Alpha] first, then group A [beta,
    // gamma].
    val groups = entries
        .sortedBy { it.name.lowercase() }
        .groupBy { it.ownerVisibilityId }
    // Calendars whose ownerVisibilityId is null share one group that gets no header row; only
    // their individual entries are drawn.
    groups.forEach { (ownerId, group) ->
        if (ownerId != null) {
            androidx.compose.foundation.layout.Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                // A blank owner name falls back to a translated label built from the last six
                // characters of the first member's ownerId. A shorter id is used whole by
                // takeLast.
                Text(
                    group.first().ownerName.ifBlank { tr("team_calendar.received_group", "id" to group.first().ownerId.takeLast(6)) },
                    Modifier.weight(1f),
                    style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
                )
                // The header shows as visible only when every calendar in the group is visible, so
                // one hidden member makes the whole group read as hidden.
                val groupVisible = group.all { it.isVisible(visible) }
                // Tapping passes the whole group, null for the single calendar, and the full list,
                // or an empty list when calendars has not been loaded.
                CalendarVisibilityButton(
                    groupVisible,
                    { onGroupVisibility(group, null, calendars.value.orEmpty()) },
                    enabled = !busy.value,
                )
            }
        }
        group.forEach { calendar ->
            val sourceId = calendar.sourceId
            val label = teamCalendarName(calendar)
            // Role and kind are compared as exact strings, so any other spelling or case counts as
            // not owned and not a publication.
            val calendarOwned = calendar.role == "owner"
            // Only a publication the user owns is feed-mapping-only, and that is what hides the
            // display options further down.
            val feedMappingOnly = calendar.kind == "publication" && calendarOwned
            val checked = calendar.isVisible(visible)
            val isFavorite = sourceId in favorites
            CalendarSettingsEntry {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    calendarRowContent(
                        calendarOwned = calendarOwned,
                        calendar = calendar,
                        publicationRevision = publicationRevision,
                        isPublication = calendar.kind == "publication",
                        controller = controller,
                        label = label,
                        sharingCalendar = sharingCalendar,
                        showDisplayOptions = !feedMappingOnly,
                        checked = checked,
                        ownerVisibilityId = ownerId,
                        onVisibility = onVisibility,
                        sourceId = sourceId,
                        onGroupVisibility = onGroupVisibility,
                        group = group,
                        calendars = calendars,
                        isFavorite = isFavorite,
                        onFavorite = onFavorite,
                        colorTargetId = colorTargetId,
                        favoriteNames = favoriteNames,
                        renamingCalendarId = renamingCalendarId,
                        error = error,
                        nameScope = nameScope,
                        busy = busy,
                        sharingRevision = sharingRevision,
                    )
                }
            }
        }
    }
}

@Composable
private fun RowScope.calendarRowContent(
    calendarOwned: Boolean,
    calendar: TeamCalendarFeed,
    publicationRevision: Int,
    isPublication: Boolean,
    controller: MorgaCloudController,
    label: String,
    sharingCalendar: MutableState<TeamCalendarFeed?>,
    showDisplayOptions: Boolean,
    checked: Boolean,
    ownerVisibilityId: String?,
    onVisibility: (String, Boolean) -> Unit,
    sourceId: String,
    onGroupVisibility: (
        List<TeamCalendarFeed>,
        TeamCalendarFeed?,
        List<TeamCalendarFeed>,
    ) -> Unit,
    group: List<TeamCalendarFeed>,
    calendars: MutableState<List<TeamCalendarFeed>?>,
    isFavorite: Boolean,
    onFavorite: (String, Boolean) -> Unit,
    colorTargetId: MutableState<String?>,
    favoriteNames: Map<String, String>,
    renamingCalendarId: MutableState<String?>,
    error: MutableState<String?>,
    nameScope: CoroutineScope,
    busy: MutableState<Boolean>,
    sharingRevision: MutableState<Int>,
) {
    if (calendarOwned) {
        val color = if (isPublication) {
            // A publication's color is recomputed whenever publicationRevision or the label
            // changes, so bumping the revision refreshes it even when the name is unchanged.
            remember(publicationRevision, label) { controller.publicationColor(label) }
        } else {
            // Other owned calendars cache their color per sourceId only.
            remember(calendar.sourceId) {
                calendarColor(calendar.sourceId)
            }
        }
        Box(
            Modifier.size(12.dp).background(color, androidx.compose.foundation.shape.CircleShape),
        )
        Spacer(Modifier.width(8.dp))
    }
    // Using weight with fill set to false lets a long label shrink and ellipsize without pushing
    // the trailing icons off the row, and without claiming spare width when it is short.
    Text(
        text = label,
        modifier = Modifier.weight(1f, fill = false),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
    if (calendarOwned) {
        // Sharing only stores this calendar in the caller's shared state. The share button is not
        // disabled while busy, unlike the controls below it.
        IconButton(
            onClick = { sharingCalendar.value = calendar },
            modifier = Modifier.testTag("calendar_share"),
        ) {
            Icon(
                Icons.Outlined.IosShare,
                contentDescription = tr("team_calendar.share"),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
    // Owned publications get no visibility, favorite or color controls.
    if (showDisplayOptions) {
        // The visibility button reports the requested new state together with the sourceId.
        CalendarVisibilityButton(
            checked,
            { onVisibility(sourceId, it) },
            enabled = !busy.value,
        )
        // The favorite button sends the inverse of the state captured at composition time, so it
        // always asks to flip the current value.
        CalendarFavoriteButton(
            isFavorite,
            { onFavorite(sourceId, isFavorite.not()) },
            enabled = !busy.value,
        )
        // The color and remember-order buttons appear only on rows that are already favorites.
        if (isFavorite) {
            IconButton(
                onClick = { colorTargetId.value = sourceId },
                enabled = !busy.value,
            ) {
                Icon(
                    Icons.Outlined.Palette,
                    contentDescription = tr("actions.set_favorite_color"),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
            // The confirmation text is resolved during composition because tr is called here and
            // not inside the click lambda.
            val orderSaved = tr("favorites.order_saved")
            // Saving hands the whole favoriteNames map to the controller, then reuses the error
            // state to show the confirmation. It is disabled while busy or when the map is empty.
            IconButton(
                onClick = {
                    controller.rememberFavoriteOrder(favoriteNames)
                    error.value = orderSaved
                },
                enabled = !busy.value && favoriteNames.isNotEmpty(),
            ) {
                Icon(
                    Icons.Outlined.Save,
                    contentDescription = tr("favorites.remember"),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
