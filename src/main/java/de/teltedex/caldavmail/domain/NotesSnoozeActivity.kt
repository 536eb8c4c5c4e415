/*
 * Shows a dialog of snooze lengths for a notes snooze intent and passes the chosen length, with
 * the received intent, to enqueueNotesAction before closing. The activity closes at once if the
 * intent's action does not match or if target returns null for it. Labels are localized. The
 * language starts as German and is replaced by the stored choice once it loads, which rebuilds the
 * translator. Dismissing or cancelling closes the dialog without queuing anything.
 */
package de.teltedex.caldavmail.domain

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.ui.MorgaAppearance
import de.teltedex.caldavmail.ui.MorgaI18n

class NotesSnoozeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both checks run before any storage or UI setup, so an unrelated or incomplete intent
        // never shows the dialog.
        if (intent.action != "morga.notes.SNOOZE" || target(intent) == null) {
            finish()
            return
        }
        // Runs before setContent, so it is done before the language load below starts.
        initializeSecureStorage(applicationContext)
        setContent {
            var language by remember { mutableStateOf(MorgaLanguage.GERMAN) }
            // If loading fails, the current value (German) is kept. Keyed on Unit, this runs once
            // when the content first composes.
            LaunchedEffect(Unit) { language = runCatching { defaultLanguageStore().load() }.getOrDefault(language) }
            val i18n = remember(language) { MorgaI18n(language) }
            MaterialTheme(colorScheme = lightColorScheme(primary = MorgaAppearance.blue, onSurface = MorgaAppearance.ink)) {
                AlertDialog(
                    onDismissRequest = ::finish,
                    confirmButton = {},
                    dismissButton = { TextButton(onClick = ::finish) { Text(i18n.text("common.cancel")) } },
                    title = { Text(i18n.text("calendar.snooze")) },
                    text = {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 384.dp)
                                .verticalScroll(rememberScrollState()),
                        ) {
                        // Each entry picks its label by size, using integer division. For example,
                        // 45 gives 45 minutes, 90 gives 1 hour (truncated), 1440 uses the
                        // single-day text, and 2880 gives 2 days.
                        calendarSnoozeMinutes.forEach { minutes ->
                            val (key, count) = when {
                                minutes < 60 -> "calendar.snooze_minutes" to minutes
                                minutes < 24 * 60 -> "calendar.snooze_hours" to minutes / 60
                                minutes == 24 * 60 -> "calendar.snooze_one_day" to 1
                                else -> "calendar.snooze_days" to minutes / (24 * 60)
                            }
                            // The intent is passed on as received. finish follows so the activity
                            // closes right after the action is queued.
                            TextButton(
                                onClick = {
                                    enqueueNotesAction(applicationContext, intent, minutes)
                                    finish()
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(i18n.text(key, mapOf("count" to count))) }
                        }
                        }
                    },
                )
            }
        }
    }
}
