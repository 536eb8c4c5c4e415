package de.teltedex.caldavmail.domain

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives a note reminder's "off" action from its notification. The change is queued as work
 * (NotesReminderActionWorker), because turning a reminder off reads and writes the notes store,
 * which a broadcast must not wait for; the notification is withdrawn at once.
 */
class NotesReminderActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the off action comes here; snooze opens NotesSnoozeActivity instead.
        if (intent.action != "morga.notes.OFF") return
        enqueueNotesAction(context.applicationContext, intent)
    }
}
