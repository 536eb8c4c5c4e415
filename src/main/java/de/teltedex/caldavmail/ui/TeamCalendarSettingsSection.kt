package de.teltedex.caldavmail.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.VaultPreference
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import kotlinx.coroutines.launch

/**
 * The calendar settings' team and shared calendars: [TeamAndSharedCalendarSettings], with the
 * shown, favourite and colour choices it changes kept in the preferences, where the calendar
 * workspace reads them. Each change reads the stored preferences again first, so a change made
 * meanwhile in another section is kept. Beside them, [VaultLocalPreference] keeps the colours on
 * this device only, out of the vault's sync (the shown and favourite calendars' switches stand
 * above, where the tab first shows them).
 */
@Composable
internal fun TeamCalendarSettingsSection() {
    val controller = remember { defaultMorgaCloudController() }
    val store = remember { defaultPreferencesStore() }
    val scope = rememberCoroutineScope()
    var preferences by remember { mutableStateOf<MailPreferences?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(store) {
        preferences = runCatching { store.load() }.onFailure { error = it.safeUiError() }.getOrDefault(MailPreferences())
    }
    val current = preferences ?: return
    fun update(change: (MailPreferences) -> MailPreferences) {
        scope.launch {
            runCatching { change(store.load()).also { store.save(it) } }
                .onSuccess { preferences = it; error = null }
                .onFailure { error = it.safeUiError() }
        }
    }
    TeamAndSharedCalendarSettings(
        controller = controller,
        favorites = current.favoriteCalendarIds,
        visible = current.selectedCalendarIds,
        colors = current.calendarColors,
        publicationRevision = 0,
        onInvite = null,
        periodically = false,
        onFavorite = { id, favorite ->
            update { it.copy(favoriteCalendarIds = it.favoriteCalendarIds - id + listOfNotNull(id.takeIf { favorite })) }
        },
        onVisibility = { id, visible ->
            update { it.copy(selectedCalendarIds = it.selectedCalendarIds - id + listOfNotNull(id.takeIf { visible })) }
        },
        onColor = { id, color -> update { it.copy(calendarColors = it.calendarColors + (id to color)) } },
        onGroupVisibility = { group, calendar, directory ->
            update { it.copy(selectedCalendarIds = updateTeamCalendarGroupVisibility(it.selectedCalendarIds, group, calendar, directory)) }
        },
    )
    VaultLocalPreference(VaultPreference.CALENDAR_COLORS, tr(VaultPreference.CALENDAR_COLORS.labelKey))
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
