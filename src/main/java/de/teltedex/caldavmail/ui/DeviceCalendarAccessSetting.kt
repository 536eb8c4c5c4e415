package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import kotlinx.coroutines.launch

/**
 * The calendar settings' switch for the phone's own calendars (MailPreferences
 * .includeDeviceCalendars), which the month and the editor's calendars read: switching it on asks
 * for the calendar permission through [requestDeviceCalendarAccess], and a denied answer leaves it
 * off and says so.
 */
@Composable
internal fun DeviceCalendarAccessSetting() {
    val store = remember { defaultPreferencesStore() }
    val gateway = remember { defaultDeviceCalendarGateway() }
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf("") }
    val include = remember { mutableStateOf(false) }
    val asking = remember { mutableStateOf(false) }
    LaunchedEffect(store) { include.value = runCatching { store.load().includeDeviceCalendars }.getOrDefault(false) }
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("calendar.device_access"), Modifier.weight(1f))
            Switch(
                checked = include.value,
                enabled = !asking.value,
                onCheckedChange = { requested ->
                    status.value = ""
                    asking.value = true
                    scope.launch {
                        // The switch stays disabled until the answer is saved.
                        var save = false
                        try {
                            requestDeviceCalendarAccess(requested, gateway, i18n, { save = true }, status, include)
                            if (save) runCatching { store.save(store.load().copy(includeDeviceCalendars = include.value)) }
                        } finally {
                            asking.value = false
                        }
                    }
                },
            )
        }
        if (status.value.isNotBlank()) Text(status.value, color = MaterialTheme.colorScheme.error)
    }
}
