/*
 * Builds and shows a banner listing Notes reminders that are due, for the local scope and, when a
 * cloud session exists, for that user's cloud scope. notesDueBannerEntries turns reminder
 * documents into keyed entries. pendingNotesDueBannerEntries filters them against the clock and a
 * snooze map. NotesDueBanner owns the entries, the clock and the snooze map as Compose state, and
 * refreshes them in a loop that restarts on session or notes changes. NotesDueBannerContent only
 * renders and reports open, snooze and close actions back through callbacks.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement
import de.teltedex.caldavmail.domain.NotesReminderKey
import de.teltedex.caldavmail.domain.calendarSnoozeMinutes
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.defaultNotesRepository
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import de.teltedex.caldavmail.domain.notesCollectionChanges

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

/** Due entries of one scope: page reminders and reminders of unchecked elements. */
fun notesDueBannerEntries(
    scope: String,
    documents: List<NoteDocument>,
): List<NotesDueBannerEntry> = buildList {
    // Only documents of type "notes.page" count. Every entry carries the page title, so a page and
    // its elements produce several entries with the same title.
    documents.filter { it.type == "notes.page" }.forEach { page ->
        if (page.activePageReminder > 0L) {
            // A page reminder is keyed with a null element id, so it never collides with an
            // element reminder of the same page and stamp.
            add(
                NotesDueBannerEntry(
                    NotesDueBannerKey(scope, NotesReminderKey(page.id, null, page.activePageReminder)),
                    page.title,
                ),
            )
        }
        // Checked elements and reminders of zero or less are skipped. For example, an unchecked
        // element with reminder 5000 yields one key of (scope, page.id, el.id, 5000).
        page.elements.filter { !it.checked && it.reminder > 0L }.forEach { el ->
            add(
                NotesDueBannerEntry(
                    NotesDueBannerKey(scope, NotesReminderKey(page.id, el.id, el.reminder)),
                    page.title,
                ),
            )
        }
    }
}

/**
 * Due keys that are not currently snoozed.
 * [Long.MAX_VALUE] = hidden forever.
 */
fun pendingNotesDueBannerEntries(
    entries: List<NotesDueBannerEntry>,
    postponed: Map<NotesDueBannerKey, Long>,
    now: Long,
): List<NotesDueBannerEntry> = entries.filter { e ->
    e.key.reminder.stamp in 1..now && (postponed[e.key] ?: 0L) <= now
}

/**
 * Banner for due Notes reminders of the local and cloud scopes.
 * Reloads on session or notes changes and at least every 15s.
 */
@Composable
fun NotesDueBanner(onOpen: () -> Unit) {
    // Only shown when the account has CalDAV/Mail access.
    if (!LocalCalendarMailAccess.current) return
    // Holds every known reminder, due or not. Due-ness is decided at render time against now.
    var entries by remember { mutableStateOf<List<NotesDueBannerEntry>>(emptyList()) }
    // Clock is bumped by the refresh loop itself, so an expired snooze shows the
    // banner again (reading the state triggers recomposition).
    var now by remember { mutableStateOf(currentMorgaEpochMillis()) }
    // Maps each key to the epoch millis until which it stays hidden. Entries are dropped once
    // their reminder disappears, so the map does not grow without bound.
    val postponed = remember { mutableStateMapOf<NotesDueBannerKey, Long>() }

    LaunchedEffect(Unit) {
        // Any session or notes change cancels the running loop through collectLatest and starts a
        // fresh one.
        combine(morgaCloudSessionChanges, notesCollectionChanges, ::Pair).collectLatest {
            // Clearing first keeps entries of the previous session off the screen while the new
            // scope loads.
            entries = emptyList()
            while (true) {
                try {
                    // With no session only the "local" scope is loaded, since the cloud part falls
                    // back to an empty list.
                    val session = defaultMorgaCloudSessionStore().load()
                    entries = notesDueBannerEntries("local", defaultNotesRepository().reminderDocuments()) +
                        session?.let {
                            notesDueBannerEntries(
                                "cloud:${it.userId}",
                                defaultNotesRepository(it.userId).reminderDocuments(),
                            )
                        }.orEmpty()
                    // Forget snoozes of reminders that are no longer present.
                    postponed.keys.retainAll(entries.map { e -> e.key }.toHashSet())
                } catch (e: CancellationException) {
                    // Cancellation must propagate, or collectLatest could not stop the old loop
                    // and the generic catch would swallow it.
                    throw e
                } catch (e: Exception) {
                    // Keep the previous entries and retry on the next round.
                }
                // Updating now here is what makes the banner re-evaluate, because now is state
                // read during composition.
                now = currentMorgaEpochMillis()
                // Forever-hidden keys and already expired snoozes are ignored, so only a future
                // expiry can shorten the wait.
                val nextExpiry = postponed.values
                    .filter { it != Long.MAX_VALUE && it > now }
                    .minOrNull()
                // For example, a snooze ending 4000 ms from now gives a 4000 ms delay, and with no
                // pending snooze the delay is 15000 ms. The value is at least 1 ms, so the loop
                // never spins with a zero delay.
                val delayMs = if (nextExpiry != null) (nextExpiry - now).coerceAtLeast(1L) else 15_000L
                delay(minOf(15_000L, delayMs))
            }
        }
    }

    // A reminder is due when its stamp is between 1 and now and its snooze time, 0 if absent, is
    // not after now.
    val due = pendingNotesDueBannerEntries(entries, postponed, now)
    if (due.isNotEmpty()) {
        // One line by note title, even if both page and element are due at once.
        val titles = due.distinctBy { it.key.scope to it.key.reminder.pageId }.map { it.title }
        // The callbacks capture the current due list, so snoozing or closing affects only the
        // reminders shown at that moment.
        NotesDueBannerContent(
            titles = titles,
            onOpen = onOpen,
            // Mute: snooze all due reminders for the chosen period.
            onSnooze = { minutes ->
                val until = currentMorgaEpochMillis() + minutes * 60_000L
                due.forEach { e -> postponed[e.key] = until }
            },
            // Close: hide the due reminders forever.
            onClose = { due.forEach { e -> postponed[e.key] = Long.MAX_VALUE } },
        )
    }
}

/**
 * Rendering of the notes due banner, separate from the data loading in [NotesDueBanner].
 */
@Composable
fun NotesDueBannerContent(
    titles: List<String>,
    onOpen: () -> Unit,
    onSnooze: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // Holds the snooze callback while the menu is open. A non-null value is what expands the
    // dropdown.
    var chooseSnooze by remember { mutableStateOf<((Int) -> Unit)?>(null) }
    // Cancel (x) = hide forever (MAX_VALUE) — not a snooze.
    val closeLabel = tr("common.close")
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Title list kept to one ellipsized line inside the button.
            TextButton(onClick = onOpen, modifier = Modifier.weight(1f)) {
                Text(
                    "● ${tr("notes.due")}: ${titles.joinToString()}",
                    modifier = Modifier.fillMaxWidth(),
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Box {
                // Storing onSnooze at click time ties the menu to the callback of the composition
                // that opened it.
                TextButton(onClick = { chooseSnooze = onSnooze }) { snoozeButtonContent() }
                DropdownMenu(
                    expanded = chooseSnooze != null,
                    onDismissRequest = { chooseSnooze = null },
                    modifier = Modifier.heightIn(max = 360.dp),
                ) {
                    // Minutes are bucketed by integer division. 30 gives minutes 30, 90 gives
                    // hours 1, 1440 gives one day, and 2880 gives days 2.
                    calendarSnoozeMinutes.forEach { m ->
                        val (unit, count) = when {
                            m < 60 -> "calendar.snooze_minutes" to m
                            m < 24 * 60 -> "calendar.snooze_hours" to m / 60
                            m == 24 * 60 -> "calendar.snooze_one_day" to 1
                            else -> "calendar.snooze_days" to m / (24 * 60)
                        }
                        // The callback is read and the menu closed before invoking it, so the menu
                        // collapses even though the invoked callback changes banner state.
                        DropdownMenuItem(
                            text = { Text(tr(unit, "count" to count)) },
                            onClick = {
                                val fn = chooseSnooze
                                chooseSnooze = null
                                fn?.invoke(m)
                            },
                        )
                    }
                }
            }
            // Close hides the due reminders forever via onClose, unlike the snooze menu.
            IconButton(
                onClick = onClose,
                modifier = Modifier.size(40.dp).semantics { contentDescription = closeLabel },
            ) { closeButtonContent() }
        }
    }
}
