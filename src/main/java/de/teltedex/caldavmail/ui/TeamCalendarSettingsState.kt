package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.TeamCalendarFeed

// The state of the team and shared calendar settings, as the row callbacks and the creation
// section read and write it: the page holds it, so a row's change shows in every part at once.

internal fun readCalendars(calendars: MutableState<List<TeamCalendarFeed>?>): List<TeamCalendarFeed>? = calendars.value
internal fun writeCalendars(calendars: MutableState<List<TeamCalendarFeed>?>, list: List<TeamCalendarFeed>) { calendars.value = list }
internal fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value
internal fun isSignedOut(signedOut: MutableState<Boolean>): Boolean = signedOut.value
internal fun setColorTargetId(colorTargetId: MutableState<String?>, s: String?) { colorTargetId.value = s }
internal fun setSharingCalendar(sharingCalendar: MutableState<TeamCalendarFeed?>, feed: TeamCalendarFeed) { sharingCalendar.value = feed }
internal fun readReload(reload: MutableState<Int>): Int = reload.value
internal fun writeReload(reload: MutableState<Int>, i: Int) { reload.value = i }
internal fun setRenamingCalendarId(renamingCalendarId: MutableState<String?>, s: String?) { renamingCalendarId.value = s }
