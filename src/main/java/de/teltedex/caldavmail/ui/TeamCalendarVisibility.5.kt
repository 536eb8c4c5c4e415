package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file is an excerpt: part 5 of 9 of the file's top-level declarations.
// It holds the row callbacks for team calendars, the creation section of the
// team and shared calendar settings, and the pure helpers that compute group
// visibility and display colours. The members below are declared in other parts:
//
// fun readCalendars(calendars: MutableState<List<TeamCalendarFeed>?>): List<TeamCalendarFeed>?
// fun writeCalendars(calendars: MutableState<List<TeamCalendarFeed>?>, list: List<TeamCalendarFeed>)
// fun isBusy(busy: MutableState<Boolean>): Boolean
// fun isSignedOut(signedOut: MutableState<Boolean>): Boolean
// fun setError(error: MutableState<String?>, s: String?)
// fun setColorTargetId(colorTargetId: MutableState<String?>, s: String?)
// fun setSharingCalendar(sharingCalendar: MutableState<TeamCalendarFeed?>, feed: TeamCalendarFeed)
// fun readReload(reload: MutableState<Int>): Int
// fun writeReload(reload: MutableState<Int>, i: Int)
// fun setRenamingCalendarId(renamingCalendarId: MutableState<String?>, s: String?)
// @Composable fun TeamAndSharedCalendarSettingsCalendarRows(visible: List<String>, favorites: List<String>, calendars: MutableState<List<TeamCalendarFeed>?>, onGroupVisibility: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit, busy: MutableState<Boolean>, publicationRevision: Int, controller: MorgaCloudController, sharingCalendar: MutableState<TeamCalendarFeed?>, onVisibility: (String, Boolean) -> Unit, onFavorite: (String, Boolean) -> Unit, colorTargetId: MutableState<String?>, favoriteNames: Map<String, String>, renamingCalendarId: MutableState<String?>, error: MutableState<String?>, nameScope: CoroutineScope, sharingRevision: MutableState<Int>, teamCalendars: List<TeamCalendarFeed>)

internal fun onRenameCalendarConfirmed(
    calendar: TeamCalendarFeed,
    nameScope: CoroutineScope,
    renamingCalendarId: MutableState<String?>,
    error: MutableState<String?>,
    controller: MorgaCloudController,
    calendars: MutableState<List<TeamCalendarFeed>?>,
    name: String,
) {
    // The renaming id is set and the error cleared before the task starts, so the row shows the
    // pending state at once.
    setRenamingCalendarId(renamingCalendarId, calendar.id)
    setError(error, null)
    nameScope.launch {
        renameTeamCalendar(controller, calendar, name, calendars, error, renamingCalendarId)
    }
}

internal fun onRenameFavoriteConfirmed(nameScope: CoroutineScope, id: String, name: String) {
    nameScope.launch {
        saveTeamCalendarFavoriteName(id, name)
    }
}

internal fun onSharingRequested(calendar: TeamCalendarFeed, sharingCalendar: MutableState<TeamCalendarFeed?>) {
    setSharingCalendar(sharingCalendar, calendar)
}

internal fun onVisibilityChanged(
    owner: String?,
    onVisibility: (String, Boolean) -> Unit,
    id: String,
    onGroupVisibility: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
    group: List<TeamCalendarFeed>,
    calendar: TeamCalendarFeed,
    calendars: MutableState<List<TeamCalendarFeed>?>,
    visible: Boolean,
) {
    // Calendars without an owner toggle on their own. Owned ones go through the group path, which
    // reads the list as it is when the event fires.
    if (owner == null) {
        onVisibility(id, visible)
        return
    }
    val latest = readCalendars(calendars)
    val groupFeeds = latest ?: emptyList()
    onGroupVisibility(group, calendar, groupFeeds)
}

internal fun onColorRequested(id: String, colorTargetId: MutableState<String?>) {
    setColorTargetId(colorTargetId, id)
}

@Composable
internal fun ColumnScope.teamCalendarCreationSection(
    controller: MorgaCloudController,
    busy: MutableState<Boolean>,
    signedOut: MutableState<Boolean>,
    calendars: MutableState<List<TeamCalendarFeed>?>,
    reload: MutableState<Int>,
    visible: List<String>,
    favorites: List<String>,
    onGroupVisibility: (List<TeamCalendarFeed>, TeamCalendarFeed?, List<TeamCalendarFeed>) -> Unit,
    publicationRevision: Int,
    sharingCalendar: MutableState<TeamCalendarFeed?>,
    onVisibility: (String, Boolean) -> Unit,
    onFavorite: (String, Boolean) -> Unit,
    colorTargetId: MutableState<String?>,
    favoriteNames: Map<String, String>,
    renamingCalendarId: MutableState<String?>,
    error: MutableState<String?>,
    nameScope: CoroutineScope,
    sharingRevision: MutableState<Int>,
) {
    val enabled = !isBusy(busy) && !isSignedOut(signedOut)
    val onCreated = remember(calendars) {
        { created: TeamCalendarSummary ->
            val currentFeeds = readCalendars(calendars) ?: emptyList()
            // Any existing entry with the created id is removed, so a repeated callback never
            // leaves two rows for one calendar.
            val withoutDuplicate = currentFeeds.filterNot { it.id == created.id }
            writeCalendars(
                calendars,
                withoutDuplicate + TeamCalendarFeed(
                    created.id,
                    "owner",
                    created.name,
                    false,
                    emptyList(),
                    created.kind
                )
            )
            writeReload(reload, readReload(reload) + 1)
        }
    }
    TeamCalendarCreation(controller, enabled, onCreated)
    SettingsItemDivider()
    val calendarFeeds = readCalendars(calendars)
    val calendarFeeds2 = calendarFeeds ?: emptyList()
    // Only feeds whose kind is "team" are passed to the rows.
    val teamCalendars = calendarFeeds2.filter { it.kind == "team" }
    val teamCalendarsList = teamCalendars
    TeamAndSharedCalendarSettingsCalendarRows(
        visible,
        favorites,
        calendars,
        onGroupVisibility,
        busy,
        publicationRevision,
        controller,
        sharingCalendar,
        onVisibility,
        onFavorite,
        colorTargetId,
        favoriteNames,
        renamingCalendarId,
        error,
        nameScope,
        sharingRevision,
        teamCalendarsList,
    )
}

fun updateTeamCalendarGroupVisibility(
    visible: List<String>,
    group: List<TeamCalendarFeed>,
    calendar: TeamCalendarFeed?,
    directory: List<TeamCalendarFeed>,
): List<String> {
    // An empty group throws NoSuchElementException here, and a first feed without
    // ownerVisibilityId throws IllegalArgumentException; every feed in the group is treated as
    // sharing that first feed's owner.
    val owner = group.first().ownerVisibilityId
        ?: throw IllegalArgumentException("Required value was null.")
    val ids = group.map { it.sourceId }.toSet()
    val selected = group.filter { it.isVisible(visible) }.map { it.sourceId }.toSet()
    // A null calendar toggles the whole group; otherwise only that calendar flips.
    val next = when {
        calendar == null -> if (selected == ids) emptySet() else ids
        calendar.sourceId in selected -> selected - calendar.sourceId
        else -> selected + calendar.sourceId
    }
    // Other visible calendars of the same owner outside this group are kept, so changing one group
    // leaves them shown.
    val siblings = directory
        .filter {
            it.ownerVisibilityId == owner &&
                it.sourceId !in ids &&
                it.isVisible(visible)
        }
        .map { it.sourceId }
    // The group's own ids and the bare owner id are dropped first, then re-added as siblings, next
    // and the "$owner:individual" marker. For example, with visible ["x", "a"], group sources a
    // and b, a null calendar and only a counted as visible, the result is ["x", "a", "b",
    // "o:individual"].
    val sources = visible.minus(ids).minus(owner) + siblings + next + "$owner:individual"
    // distinct() keeps the first position of any id added twice, such as a sibling also present in
    // visible.
    return sources.distinct()
}

fun teamCalendarDisplayColors(
    colors: Map<String, String>,
    calendars: List<TeamCalendarFeed>,
): Map<String, String> {
    // Only ids missing from colors gain a new entry. A feed's own colour wins over its owner's.
    // With colors {"o": red}, a feed with source "s" and legacy id "o" adds "s" to red.
    return colors + calendars.mapNotNull { feed ->
        val owner = feed.legacyVisibilityId ?: return@mapNotNull null
        // A feed whose legacy id is its own source id adds nothing new.
        if (owner == feed.sourceId) return@mapNotNull null
        val color = colors[feed.sourceId] ?: colors[owner] ?: return@mapNotNull null
        feed.sourceId to color
    }.toMap()
}
