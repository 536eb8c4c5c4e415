/*
 * Builds one settings row for a team calendar, with a text column on the left, action buttons on
 * the right and, for owned calendars, the share member list underneath. Each callback is a lambda
 * wrapped in remember and keyed on the values it captures. It forwards to a top-level handler
 * together with the shared MutableState holders for sharing, renaming, colour target, error and
 * busy. The busy flag blocks most controls, and an unverified calendar hides the palette button
 * and lets the visibility and favourite toggles move only from on to off.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import kotlinx.coroutines.CoroutineScope

// Row content for a single calendar entry in the team and shared calendar settings,
// followed by the share member list for calendars the user owns.
@Composable
internal fun CalendarRowContent(
    owned: Boolean,
    calendar: TeamCalendarFeed,
    label: String,
    publication: Boolean,
    publicationRevision: Int,
    showDisplayOptions: Boolean,
    owner: String?,
    colorId: String,
    shown: Boolean,
    setVisibility: (String, Boolean) -> Unit,
    setGroupVisibility: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
    group: List<TeamCalendarFeed>,
    calendars: MutableState<List<TeamCalendarFeed>?>,
    favorite: Boolean,
    onFavorite: (String, Boolean) -> Unit,
    favoriteNames: Map<String, String>,
    colorTargetId: MutableState<String?>,
    controller: MorgaCloudController,
    sharingCalendar: MutableState<TeamCalendarFeed?>,
    renamingCalendarId: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    sharingRevision: MutableState<Int>,
    nameScope: CoroutineScope
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) makes the label column take all leftover width, which keeps the buttons at
        // the right end of the row.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(label)
            // The read-only note appears only for publications the user does not own; an owned
            // publication gets the share button instead.
            if (publication && !owned) {
                Text(
                    tr("team_calendar.publication_read_only"),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Renaming is disabled while busy is set or while any rename is pending, that is,
            // while renamingCalendarId is non-null.
            if (showDisplayOptions) {
                CalendarSourceDetails(
                    source = label,
                    account = "",
                    currentName = favoriteNames[colorId].orEmpty(),
                    onRename = if (canRenameOwnedTeamCalendar(calendar)) {
                        // The remember keys cover the calendar and every state holder it captures,
                        // so a changed calendar yields a new lambda instead of renaming a stale
                        // one.
                        remember(renamingCalendarId, calendar, error, nameScope, controller, calendars) {
                            { name: String ->
                                onRenameCalendarConfirmed(calendar, nameScope, renamingCalendarId, error, controller, calendars, name)
                            }
                        }
                    } else {
                        // Passing null gives CalendarSourceDetails no rename action for calendars
                        // that canRenameOwnedTeamCalendar rejects.
                        null
                    },
                    enabled = !busy.value && renamingCalendarId.value == null,
                    onActiveNameChanged = remember(nameScope, colorId) {
                        { name: String -> onRenameFavoriteConfirmed(nameScope, colorId, name) }
                    }
                )
            }
            // Unverified calendars get a note saying sharing is unavailable.
            if (calendar.unverified) {
                val unavailableText = tr("team_calendar.share_unavailable")
                Text(unavailableText, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (owned) {
            CalendarPublicationShareButton(
                name = label,
                onClick = remember(sharingCalendar, calendar) {
                    { onSharingRequested(calendar, sharingCalendar) }
                }
            )
        }
        if (showDisplayOptions) {
            // For an unverified calendar the toggle is enabled only while shown. For example,
            // shown=true lets the user hide it, but once shown=false the button is disabled, so it
            // cannot be shown again from here.
            CalendarVisibilityButton(
                visible = shown,
                onChange = remember(owner, setVisibility, colorId, setGroupVisibility, group, calendar, calendars) {
                    { visible: Boolean ->
                        onVisibilityChanged(
                            owner,
                            setVisibility,
                            colorId,
                            setGroupVisibility,
                            group,
                            calendar,
                            calendars,
                            visible
                        )
                    }
                },
                enabled = !busy.value && (!calendar.unverified || shown)
            )
            val favoriteDescription = tr("settings.favorite")
            // The favourite toggle follows the same rule: an unverified calendar can be unstarred
            // but not starred.
            IconToggleButton(
                checked = favorite,
                onCheckedChange = remember(onFavorite, colorId) {
                    { checked: Boolean -> onFavorite(colorId, checked) }
                },
                modifier = Modifier
                    .size(36.dp)
                    .semantics {
                        // The star glyph alone says nothing to screen readers, so the translated
                        // label, read once outside the semantics block, becomes the description.
                        contentDescription = favoriteDescription
                    },
                enabled = !busy.value && (!calendar.unverified || favorite)
            ) {
                Text(
                    text = if (favorite) "★" else "☆",
                    style = MaterialTheme.typography.titleLarge
                )
            }
            // Colour picking is offered only for verified calendars.
            if (!calendar.unverified) {
                CalendarPaletteButton(
                    onClick = remember(colorTargetId, colorId) {
                        {
                            // Setting colorTargetId to this colorId is how the picker learns which
                            // calendar to recolour.
                            onColorRequested(colorId, colorTargetId)
                        }
                    }
                )
            }
        }
    }
    if (owned) {
        // The revision is a sum, so a bump in either source changes it; for example,
        // publicationRevision 3 plus sharingRevision 0 gives 3, and after a sharing change it
        // becomes 4, which tells the list to reload.
        CalendarShareMemberList(
            id = calendar.id,
            revision = publicationRevision + sharingRevision.value,
            publication = publication,
            load = remember(controller, calendar) {
                // The suspend loader is remembered per controller and calendar, so recomposition
                // alone does not produce a new load function.
                suspend { fetchTeamCalendarSharing(calendar, controller) }
            }
        )
    }
}
