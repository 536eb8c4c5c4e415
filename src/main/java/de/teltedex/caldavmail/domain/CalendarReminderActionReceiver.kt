/*
 * Reads the reminder key from a notification action and either postpones the reminder by typed
 * minutes (the snooze action) or acknowledges it for any other action.
 */
package de.teltedex.caldavmail.domain

/**
 * Handles acknowledgement and free-text snooze input directly from the
 * reminder notification.
 */
class CalendarReminderActionReceiver : android.content.BroadcastReceiver() {
    override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
        val key = intent.getStringExtra("reminder-key").orEmpty()
        if (key.isBlank()) return
        when (intent.action) {
            "de.example.morga.calendar.SNOOZE" -> {
                val raw = androidx.core.app.RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence("snooze-minutes")
                    ?.toString()
                    .orEmpty()
                // Only the digits are kept, so "15 min" gives 15 and "1.5" gives 15; empty input
                // or a number too large for an Int gives 10, and results are capped to 1–10080.
                val minutes = raw.filter { it.isDigit() }.toIntOrNull()?.coerceIn(1, 10_080) ?: 10
                postponeReminder(context, intent, key, minutes)
            }
            else -> acknowledgeReminder(context, intent, key)
        }
    }
}
