/*
 * Shows a dialog that lets the user pick how long to snooze a calendar reminder, then postpones it
 * and closes. The launching intent must carry the expected action and a non-blank "reminder-key"
 * extra. Otherwise the activity finishes before any UI is built. Labels start in German and switch
 * to the stored language once it loads. Picking a duration passes the original intent, the key and
 * the minutes to postponeReminder, then finishes.
 */
package de.teltedex.caldavmail.domain

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

class CalendarSnoozeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val key = intent.getStringExtra("reminder-key").orEmpty()
        // An invalid launch ends here, so storage is never initialized and no content is set.
        if (intent.action != "de.example.morga.calendar.SNOOZE" || key.isBlank()) {
            finish()
            return
        }
        initializeSecureStorage(applicationContext)
        setContent {
            var language by remember { mutableStateOf(MorgaLanguage.GERMAN) }
            LaunchedEffect(Unit) {
                // Keep the current language if the stored one can't be loaded.
                language = runCatching { defaultLanguageStore().load() }.getOrDefault(language)
            }
            // Keying remember on language rebuilds the translator when the stored language
            // replaces the German default.
            val i18n = remember(language) { MorgaI18n(language) }
            MaterialTheme(colorScheme = lightColorScheme(primary = MorgaAppearance.blue, onSurface = MorgaAppearance.ink)) {
                // Dismissing the dialog and pressing Cancel both finish without postponing, so the
                // reminder keeps its original time.
                AlertDialog(
                    onDismissRequest = ::finish,
                    confirmButton = { TextButton(onClick = ::finish) { Text(i18n.text("common.cancel")) } },
                    title = { Text(i18n.text("calendar.snooze")) },
                    text = {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 384.dp)
                                .verticalScroll(rememberScrollState()),
                        ) {
                            // Each entry becomes one button, and its label is chosen by size. For
                            // example, 30 uses the minutes label with count 30. 120 uses the hours
                            // label with count 2. Exactly 1440 uses the singular one-day label.
                            // 2880 uses the days label with count 2.
                            calendarSnoozeMinutes.forEach { minutes ->
                                val (labelKey, count) = when {
                                    minutes < 60 -> "calendar.snooze_minutes" to minutes
                                    minutes < 1440 -> "calendar.snooze_hours" to minutes / 60
                                    minutes == 1440 -> "calendar.snooze_one_day" to 1
                                    else -> "calendar.snooze_days" to minutes / 1440
                                }
                                TextButton(
                                    onClick = {
                                        if (!isFinishing) {
                                            // The isFinishing check means a second tap after
                                            // finish() has already been requested does not
                                            // postpone the reminder again.
                                            postponeReminder(applicationContext, intent, key, minutes)
                                            finish()
                                        }
                                    },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(48.dp),
                                ) { Text(i18n.text(labelKey, mapOf("count" to count))) }
                            }
                        }
                    },
                )
            }
        }
    }
}
